/*
 * Requests a code again for the email state's current value, as a resend.
 */
package ai.rentafen.app

import androidx.compose.runtime.MutableState

internal suspend fun handoffEmailCodeResend(engine: RentafenEngine, email: MutableState<String>) {
    engine.requestCode(email.value)
}
