/*
 * Renders the sign-in handoff screen in one of three modes chosen by CodeStage: entering an email,
 * confirming that a link was sent, and typing a six-digit code. The composable reads AppState for
 * the busy, codeBusy and phase flags and for the remembered signInEmail. The typed email and code
 * live in MutableState holders that the caller passes in. Every button and IME action goes through
 * a small private helper that either rewrites one of those holders or launches a suspend call
 * (sendEmailLink, submitCode, sendAgain, sendNewCode) on the given CoroutineScope.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws only the branch for the current stage. When busy is true, every field, pill and link in
 * all three branches is disabled, so no second request can start while one is running.
 */
@Composable
private fun handoffStage(
    st: AppState,
    busy: Boolean,
    scope: CoroutineScope,
    engine: RentafenEngine,
    t: VType,
    emailState: androidx.compose.runtime.MutableState<String>,
    codeState: androidx.compose.runtime.MutableState<String>,
    stage: CodeStage,
) {
    when (stage) {
        CodeStage.EMAIL -> {
            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
                FieldLabel("Email")
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = probe(Modifier
                        .fillMaxWidth()
                        .height(52.dp), "handoff-field")
                        .clip(RoundedCornerShape(V.rPill))
                        .background(V.s2)
                        .border(1.dp, V.line2, RoundedCornerShape(V.rPill))
                        .padding(horizontal = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn only while the email is empty. It sits in the
                        // same Box before the text field, so the field is laid over it at the same
                        // start position.
                        if (emailState.value.isEmpty()) {
                            BasicText(
                                "you@example.com",
                                style = t.sans(15.sp, V.t3),
                            )
                        }
                        // The Go key goes through handoffEmailGo, which repeats the blank check.
                        // The IME action is not bound by the pill's enabled flag below.
                        BasicTextField(
                            value = emailState.value,
                            onValueChange = { handoffEmailChanged(emailState, it) },
                            enabled = !busy,
                            singleLine = true,
                            textStyle = t.sans(15.sp, V.t1),
                            cursorBrush = SolidColor(V.voice),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Email,
                                imeAction = ImeAction.Go,
                            ),
                            keyboardActions = KeyboardActions(
                                onGo = { handoffEmailGo(scope, engine, emailState) },
                            ),
                            modifier = Modifier
                                .fillMaxWidth()
                                .semantics { handoffEmailSemantics() },
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The label switches to "Sending…" while st.codeBusy is set. The pill stays
                // disabled for whitespace-only input such as "   ", because isNotBlank fails.
                WidePill(
                    label = if (st.codeBusy) "Sending…" else "Email me a sign-in link",
                    primary = true,
                    enabled = !busy && emailState.value.isNotBlank(),
                ) {
                    scope.launch { sendEmailLink(engine, emailState) }
                }
            }
        }
        CodeStage.SENT -> {
            // Falls back to the generic phrase when the state holds no sign-in email, so the
            // sentence still reads naturally.
            val email = (st.signInEmail ?: "your email")
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = probe(Modifier.fillMaxWidth(), "handoff-sent"),
            ) {
                Spacer(Modifier.height(6.dp))
                BasicText("Check your email", modifier = a11yHeading(Modifier), style = t.serif(26.sp))
                Spacer(Modifier.height(8.dp))
                // Reserve height for up to two lines so a long or wrapping address
                // never shifts the layout.
                BasicText(
                    "We sent a sign-in link to $email.",
                    style = t.sans(14.sp, V.t2, lineHeight = 1.4f)
                        .copy(textAlign = TextAlign.Center),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    modifier = Modifier.height(40.dp),
                )
                Spacer(Modifier.height(14.dp))
                TextLink("Type the code instead", !busy) { engine.typeCode() }
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().height(34.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    TextLink("Send again", !busy, quiet = true) {
                        scope.launch { sendAgain(engine, st, emailState) }
                    }
                    TextLink("Different email", !busy, quiet = true) {
                        handoffDifferentEmail(st, engine, emailState)
                    }
                }
            }
        }
        CodeStage.CODE -> {
            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
                FieldLabel("Six-digit code")
                Spacer(Modifier.height(6.dp))
                // Edits pass through handoffCodeChanged, so the holder only ever holds digits. The
                // onGo lambda receives the code string and passes it to handoffCodeGo.
                CodeEntry(
                    code = codeState.value,
                    onCodeChange = { handoffCodeChanged(codeState, it) },
                    enabled = !busy,
                    onGo = { handoffCodeGo(scope, engine, it) },
                    "handoff-code",
                )
                Spacer(Modifier.height(12.dp))
                // Pasting "12a345" is filtered to "12345", which has length 5, so the Sign in pill
                // stays disabled until a sixth digit is typed.
                val codeReady = codeState.value.length == 6
                // The label changes to "Signing in…" only while the app phase is SIGNING_IN, not
                // while codeBusy is set.
                WidePill(
                    label = if (st.phase == Phase.SIGNING_IN) "Signing in…" else "Sign in",
                    primary = true,
                    enabled = !busy && codeReady,
                ) {
                    // This path passes the whole holder to submitCode, while the keyboard path in
                    // handoffCodeGo passes the code as a plain String.
                    scope.launch { submitCode(engine, codeState) }
                }
                Spacer(Modifier.height(6.dp))
                // Secondary row: request a new code or go back to a different email.
                Row(
                    modifier = Modifier.fillMaxWidth().height(34.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Pill(
                        label = "Send a new code",
                        checked = false,
                        enabled = !busy,
                        onClick = { scope.launch { sendNewCode(engine, st, emailState) } },
                    )
                    // Runs the same steps as "Different email" on the sent screen, through
                    // handoffNewCodeDifferentEmail.
                    Pill(
                        label = "Different email",
                        checked = false,
                        enabled = !busy,
                        onClick = { handoffNewCodeDifferentEmail(st, engine, emailState) },
                    )
                }
            }
        }
    }
}

// ── Handoff helpers ──────────────────────────────────────────────────────────

// Fades the handoff out as the fold goes from 0 to 1.
private fun handoffFold(f: State<Float>, o: GraphicsLayerScope) {
    // The alpha is the inverse of the fold value. For example, a fold of 0.25 gives an alpha of
    // 0.75, and a fold of 1 makes the handoff fully transparent.
    o.alpha = 1f - f.value
}

/**
 * Stores the text exactly as typed, with no trimming. Blank input is rejected later by the pill's
 * enabled flag and by handoffEmailGo.
 */
private fun handoffEmailChanged(ev: androidx.compose.runtime.MutableState<String>, text: String) {
    ev.value = text
}

/**
 * Calls usePassword on the engine first, then forces the stage back to EMAIL. It then refills the
 * field with the remembered sign-in email, or keeps whatever was typed when none is recorded.
 */
private fun handoffDifferentEmail(st: AppState, engine: RentafenEngine, ev: androidx.compose.runtime.MutableState<String>) {
    engine.usePassword()
    engine.codeStage.value = CodeStage.EMAIL
    ev.value = (st.signInEmail ?: ev.value)
}

private fun handoffCodeChanged(cv: androidx.compose.runtime.MutableState<String>, text: String) {
    // Removes every non-digit character, then keeps at most six characters. For example, "12-34 56
    // 789" becomes "123456", and "ab" becomes an empty string.
    cv.value = text.filter { ch -> ch.isDigit() }.take(6)
}

private fun handoffEmailGo(
    scope: CoroutineScope,
    engine: RentafenEngine,
    ev: androidx.compose.runtime.MutableState<String>,
) {
    // Whitespace-only input launches nothing. This matches the enabled rule on the send pill.
    if (ev.value.isNotBlank()) {
        scope.launch { sendEmailLink(engine, ev) }
    }
}

private fun handoffCodeGo(
    scope: CoroutineScope,
    engine: RentafenEngine,
    code: String,
) {
    // Only a full six-character code is submitted. Because input passes through
    // handoffCodeChanged, a length of 6 means six digits.
    if (code.length == 6) {
        scope.launch { submitCode(engine, code) }
    }
}

/**
 * Has the same body as handoffDifferentEmail: usePassword, then the EMAIL stage, then the field
 * refilled from signInEmail when one is present.
 */
private fun handoffNewCodeDifferentEmail(st: AppState, engine: RentafenEngine, ev: androidx.compose.runtime.MutableState<String>) {
    engine.usePassword()
    engine.codeStage.value = CodeStage.EMAIL
    ev.value = (st.signInEmail ?: ev.value)
}
