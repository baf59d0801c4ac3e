/*
 * Forwards to the engine's next call and suspends until that call returns.
 */
package ai.rentafen.app

suspend fun nextEntry(engine: DeskEngine) {
    engine.next()
}
