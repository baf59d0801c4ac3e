package ai.rentafen.app

/**
 * Sends the pair's second value to the engine under the given key.
 */
private suspend fun sendToSecondLine(engine: RentafenEngine, lp: Pair<String, String>, key: String) {
    // The pair's first value is ignored; only the second is sent.
    engine.send(lp.second, key)
}
