/*
 * Passes the comment text to the engine's rateComment, suspending until that call returns.
 */
package ai.rentafen.app

internal suspend fun rateComment(engine: RentafenEngine, text: String) {
    engine.rateComment(text)
}
