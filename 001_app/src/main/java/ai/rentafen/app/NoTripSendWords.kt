/*
 * Forwards the words and their key unchanged to the engine's suspending send call.
 */
package ai.rentafen.app

internal suspend fun noTripSendWords(
    engine: RentafenEngine,
    words: String,
    key: String,
) {
    engine.send(words, key)
}
