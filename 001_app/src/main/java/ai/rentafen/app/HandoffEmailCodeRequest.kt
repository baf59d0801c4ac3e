/*
 * Requests a code for whatever address the email state holds when called.
 */
package ai.rentafen.app

import androidx.compose.runtime.MutableState

internal suspend fun handoffEmailCodeRequest(engine: RentafenEngine, email: MutableState<String>) {
    engine.requestCode(email.value)
}
