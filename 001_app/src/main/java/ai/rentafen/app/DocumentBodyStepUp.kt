/*
 * Runs the engine's documentStepUp and suspends until it returns, adding nothing else.
 */
package ai.rentafen.app

internal suspend fun stepUpDocument(engine: RentafenEngine) {
    engine.documentStepUp()
}
