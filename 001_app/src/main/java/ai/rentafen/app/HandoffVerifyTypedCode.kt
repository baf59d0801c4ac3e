/*
 * Verifies a code passed as a plain string rather than held in state.
 */
package ai.rentafen.app

internal suspend fun handoffVerifyTypedCode(engine: RentafenEngine, code: String) {
    engine.verifyCode(code)
}
