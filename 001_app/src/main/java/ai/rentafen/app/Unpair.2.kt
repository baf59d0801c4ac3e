/*
 * Forwards to the engine's unpair call and suspends until that call returns.
 */
package ai.rentafen.app

suspend fun unpair(engine: DeskEngine) {
    engine.unpair()
}
