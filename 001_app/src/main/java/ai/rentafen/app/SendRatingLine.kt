/*
 * Sends the PostTrip line prompt to the engine as "rating_line".
 */
package ai.rentafen.app

private suspend fun sendRatingLine(engine: RentafenEngine, pt: PostTrip) { engine.send(pt.linePrompt, "rating_line") }
