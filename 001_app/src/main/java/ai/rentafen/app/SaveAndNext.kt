/*
 * Forwards to the engine's saveAndNext call and adds no work of its own.
 */
package ai.rentafen.app

suspend fun saveAndNext(engine: DeskEngine) {
    engine.saveAndNext()
}
