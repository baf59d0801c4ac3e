/*
 * Renders the step-up code prompt as an overlay driven entirely by AppState fields (stepUpOpen,
 * stepUpPending, stepUpBusy, stepUpNotice, stepUpError) and by RentafenEngine calls. Opening and
 * closing fade through one animated value, and the content stays composed until that value reaches
 * zero. The typed digits live in local state that is cleared whenever the sheet is closed.
 * Completing the code entry and tapping Confirm both run the same verify lambda, which checks the
 * code through the engine, drops the platform proof on success and then reports the result back to
 * the engine.
 */
package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.launch
import net.seq1.kit.ui.motionTween

/**
 * In-app step-up: a sheet at the bottom of a full-screen scrim that asks for the emailed code
 * before a protected action. Tapping the scrim or the Cancel pill closes it; a new code can be
 * requested from the sheet.
 */
@Composable private fun StepUpSheet(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // The digits are held here rather than in AppState, so the engine only sees them when verify
    // or resend passes them in.
    var code by remember { mutableStateOf("") }

    // Each fresh visit starts on an empty field.
    LaunchedEffect(st.stepUpOpen) { if (!st.stepUpOpen) code = "" }

    // p moves from 0 to 1 on open and back on close over 600 ms. The outer box and the card both
    // apply it as alpha, so the card's opacity compounds to p squared, e.g. 0.25 when p is 0.5.
    val p by animateFloatAsState(
        if (st.stepUpOpen) 1f else 0f,
        motionTween(600, V.ease), label = "step-up",
    )
    /** Confirm: check the code, and only once it is correct drop the short-lived proof and open. */
    val verify: (String) -> Unit = { digits ->
        scope.launch {
            // verifyStepUp runs in the remembered composition scope, so the call is cancelled if
            // the sheet leaves composition.
            val result = engine.verifyStepUp(digits)
            // dropStepUpProof is only reached on a verified result, and it is given an empty
            // string when userId is null.
            if (result.verified) platform.dropStepUpProof(st.userId.orEmpty())
            // The engine receives the result whether or not it verified, so it decides what
            // follows a wrong code.
            engine.onStepUpConfirmed(result)
        }
    }
    Box(Modifier.fillMaxSize().probe("step-up").graphicsLayer { alpha = p }, contentAlignment = Alignment.TopStart) {
        // At p == 0 nothing is drawn and the scrim catches no taps, while during fade-out p is
        // still above zero and everything stays in place.
        if (p > 0f) {
            // The scrim's click passes no indication, so a tap shows no ripple before it calls
            // closeStepUp.
            Box(
                Modifier.fillMaxSize().background(V.ink.copy(alpha = 0.72f))
                    .clickable(remember { MutableInteractionSource() }, null) { engine.closeStepUp() },
            )
            // The fixed card height, together with the fixed-height description and pill row,
            // keeps the layout still as messages change. The message box absorbs the rest of the
            // height through weight.
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = V.barHeight)
                    .height(360.dp)
                    .probe("step-up-card").graphicsLayer { alpha = p }
                    .clip(RoundedCornerShape(V.rSheet)).background(V.s1)
                    .border(1.dp, V.line, RoundedCornerShape(V.rSheet))
                    .scrimTaps().padding(horizontal = 20.dp, vertical = 18.dp),
                Arrangement.Top, Alignment.Start,
            ) {
                // Both "sign" and "signed_copy" count as signing and switch the eyebrow and the
                // description wording.
                val signing = st.stepUpPending == "sign" || st.stepUpPending == "signed_copy"
                BasicText("BEFORE YOU SIGN".takeIf { signing } ?: "CONFIRM IT'S YOU", style = t.eyebrow(V.voice))
                Spacer(Modifier.height(8.dp))
                BasicText("Enter the code we emailed", Modifier.a11yHeading(), style = t.serif(24.sp), maxLines = 1)
                Spacer(Modifier.height(6.dp))
                BasicText(
                    when {
                        signing -> "Signing is legally binding, so we check it is you each " +
                            "time with a fresh code before your agreement opens."
                        st.stepUpPending == "email_change" -> "Your account is protected. As you signed in a " +
                            "while ago, we need a fresh code before changing your sign-in email."
                        st.stepUpPending == "delete_account" -> "Your account is protected. As you signed in a " +
                            "while ago, we need a fresh code before deleting your account."
                        else -> "Your documents are protected. As you signed in a while " +
                            "ago, we need a fresh code before opening them on this " +
                            "${deviceWord(st.platform)}."
                    },
                    Modifier.height(56.dp),
                    style = t.sans(13.sp, V.t2, lineHeight = 1.4f), maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(12.dp))
                // Finishing the entry triggers verify through onComplete, the same check Confirm
                // runs, and input is locked while stepUpBusy is set.
                CodeEntry(
                    code = code, onChange = { code = it },
                    enabled = !st.stepUpBusy, onComplete = verify, tag = "step-up-code",
                )
                Spacer(Modifier.height(12.dp))
                // Confirm needs exactly six characters and no check in flight, so five digits keep
                // it disabled.
                WidePill(
                    label = if (st.stepUpBusy) "Checking\u2026" else "Confirm", solid = true,
                    enabled = !st.stepUpBusy && code.length == 6, onClick = { verify(code) },
                )
                Spacer(Modifier.height(6.dp))
                // Resend and cancel side by side in one fixed-height row.
                Row(
                    Modifier.fillMaxWidth().height(34.dp),
                    Arrangement.SpaceBetween, Alignment.CenterVertically,
                ) {
                    // Resend launches requestStepUpOtp with the current code and resend = true,
                    // and it is blocked while busy.
                    Pill("Send a new code", solid = false,
                        enabled = !st.stepUpBusy,
                        onClick = { scope.launch { engine.requestStepUpOtp(code, resend = true) } })
                    // Cancel is never disabled, so the sheet can be closed even during a check.
                    Pill("Cancel", solid = false, onClick = { engine.closeStepUp() })
                }
                Box(
                    Modifier.fillMaxWidth().weight(1f).probe("step-up-message").padding(top = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // An existing notice wins over the "One moment" placeholder, and when neither
                    // applies nothing is shown.
                    val message = if (st.stepUpBusy && st.stepUpNotice == null) "One moment\u2026" else st.stepUpNotice
                    if (message != null) BasicText(
                        message, Modifier.a11yLive(),
                        style = t.sans(13.sp, if (st.stepUpError) V.t1 else V.t2,
                            lineHeight = 1.4f), maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
