/*
 * Verifies whatever code the state holds at call time through the engine.
 */
package ai.rentafen.app

import androidx.compose.runtime.MutableState

internal suspend fun handoffVerifyCode(engine: RentafenEngine, code: MutableState<String>) {
    engine.verifyCode(code.value)
}
