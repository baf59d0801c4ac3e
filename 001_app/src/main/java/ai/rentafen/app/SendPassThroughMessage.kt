/*
 * Suspends while the engine's send runs on a fixed text with viaChip "broker".
 */
package ai.rentafen.app

private suspend fun sendPassThroughMessage(engine: RentafenEngine) {
    engine.send(text = "Pass this to the team", viaChip = "broker")
}
