/*
 * Asks the engine for a break with the fixed argument 10 and suspends until done.
 */
package ai.rentafen.app

suspend fun takeBreak(engine: DeskEngine) {
    engine.takeBreak(10)
}
