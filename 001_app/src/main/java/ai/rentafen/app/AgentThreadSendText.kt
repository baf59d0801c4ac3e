/*
 * Forwards the text and its key unchanged to the engine's suspending send call.
 */
package ai.rentafen.app

internal suspend fun agentThreadSendText(
    engine: RentafenEngine,
    text: String,
    key: String,
) {
    engine.send(text, key)
}
