/*
 * Requests a code for the stored sign-in email, or the email state's value when that is null.
 */
package ai.rentafen.app

import androidx.compose.runtime.MutableState

internal suspend fun handoffSignInCodeRequest(
    engine: RentafenEngine,
    st: AppState,
    email: MutableState<String>,
) {
    engine.requestCode(st.signInEmail ?: email.value)
}
