package ai.rentafen.app

/**
 * Suspends until the engine finishes rating; n is passed through unchanged.
 */
internal suspend fun rateReply(engine: RentafenEngine, n: Int) {
    engine.rateReply(n)
}
