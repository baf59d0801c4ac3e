/*
 * Forwards the words and their key unchanged to the engine's suspending send call.
 */
package ai.rentafen.app

internal suspend fun agentThreadSendWords(
    engine: RentafenEngine,
    words: String,
    key: String,
) {
    engine.send(words, key)
}
