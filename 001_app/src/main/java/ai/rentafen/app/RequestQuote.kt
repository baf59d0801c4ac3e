/*
 * Sends a fixed quote-request message, tagged request_quote, through the engine.
 */
package ai.rentafen.app

internal suspend fun requestQuote(engine: RentafenEngine) {
    engine.send("I'd like to request a quote.", "request_quote")
}
