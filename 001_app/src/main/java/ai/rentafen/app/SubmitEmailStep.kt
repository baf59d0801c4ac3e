package ai.rentafen.app

import androidx.compose.runtime.MutableState

private suspend fun submitEmailStep(
    step2: Boolean,
    engine: RentafenEngine,
    codeState: MutableState<String>,
    emailState: MutableState<String>,
) {
    // Only one state is read per call: code if step2, else email.
    if (step2) {
        engine.verifyEmailChange(codeState.value)
    } else {
        engine.requestEmailChange(emailState.value)
    }
}
