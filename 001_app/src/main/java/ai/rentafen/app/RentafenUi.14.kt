package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.seq1.kit.ui.motionTween

/**
 * The connection screen shown while signing in. The user enters an email
 * address to request a code, then enters that code to finish. When mail is
 * not configured, one plain line replaces the form.
 */
@Composable
private fun HandoffScreen(engine: RentafenEngine, st: AppState) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // Either flag disables both text fields and both buttons, so a second request can't be started
    // while one is still running.
    val busy = st.phase == Phase.SIGNING_IN || st.codeBusy
    // Seeded from st.signInEmail only on first composition; later changes to that value never
    // overwrite what the user has typed.
    val emailState = remember { mutableStateOf(st.signInEmail.orEmpty()) }
    val codeState = remember { mutableStateOf("") }

    // Clear the code field on stage/error changes so a wrong-code retry starts
    // from an empty box.
    LaunchedEffect(st.codeStage, st.signInError) {
        if (st.codeStage != CodeStage.CODE || st.signInError != null) codeState.value = ""
    }

    // The keyboard counts as open when the system IME inset is above zero or
    // the proof keyboard has a height. The fold amount animates 0→1 over 240ms
    // with the V.ease curve.
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    val isProofHost = ProofKeyboard.height > 0.dp
    val isKeyboardOpen = imeBottom > 0 || isProofHost
    val foldAmount by animateFloatAsState(
        targetValue = if (isKeyboardOpen) 1f else 0f,
        animationSpec = motionTween(240, V.ease),
        label = "brand-fold",
    )

    // THINKING is the busy mark: shown while signing in or while a code
    // request is running.
    val markState = if (busy) MarkState.THINKING else MarkState.IDLE

    FillHeightColumn(24.dp) {
        val arrangement = Arrangement.spacedBy(16.dp)

        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = arrangement,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The word-mark folds with the keyboard.
            BrandHeader(fontSize = 28.sp, markState = markState, foldAmount = foldAmount)

            Spacer(Modifier.height(UiConstants.majorGap))

            // One-line status, shown only while the engine is actually busy.
            if (busy) {
                // An empty bootNote falls back to the fixed opening line.
                Text(st.bootNote.ifEmpty { "Opening Rentafen…" }, style = t.Sub)
                Spacer(Modifier.height(DesignTokens.space3))
            }

            // The code form is shown whenever codeStage is CODE, even when emailConfigured is
            // false.
            val isCodeStage = st.codeStage == CodeStage.CODE

            if (isCodeStage) {
                // The mail was sent; ask for the code.
                if (st.signInError != null) Text(st.signInError, style = t.Status.copy(color = t.bad))
                Text("Check your email — enter the code.", style = t.Body)
                OutlinedTextField(
                    value = codeState.value,
                    onValueChange = { codeState.value = it },
                    label = { Text("Login code", style = t.Sub) },
                    singleLine = true,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth()
                )
                Button(
                    onClick = { scope.launch { engine.verifyCode(codeState.value) } },
                    enabled = !busy && codeState.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Verify code", style = t.Btn) }
            } else {
                // Email stage: the address field and the send-code button.
                if (st.emailConfigured) {
                    if (st.signInError != null) Text(st.signInError, style = t.Status.copy(color = t.bad))
                    OutlinedTextField(
                        value = emailState.value,
                        onValueChange = { emailState.value = it },
                        label = { Text("Email", style = t.Sub) },
                        singleLine = true,
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Button(
                        onClick = { scope.launch { engine.requestEmailCode(emailState.value) } },
                        enabled = !busy && emailState.value.contains("@"),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Send the code", style = t.Btn) }
                } else {
                    // Mail unconfigured on this device: one plain line, and
                    // nothing else.
                    Text("This Rentafen isn't set up for sign-in.", style = t.Body)
                }
            }

        }
    }
}
