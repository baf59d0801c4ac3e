/*
 * Forwards to the engine's endShift call and suspends until that call returns.
 */
package ai.rentafen.app

suspend fun endShift(engine: DeskEngine) {
    engine.endShift()
}
