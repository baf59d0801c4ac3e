/*
 * Retries the code request for the stored sign-in email, or the email state's value when null.
 */
package ai.rentafen.app

import androidx.compose.runtime.MutableState

internal suspend fun handoffSignInCodeRetry(
    engine: RentafenEngine,
    st: AppState,
    email: MutableState<String>,
) {
    engine.requestCode(st.signInEmail ?: email.value)
}
