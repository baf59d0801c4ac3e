package ai.rentafen.app

/** Find a trip for the inbound enquiry, using the engine's default search facts. */
internal suspend fun findInboundTrip(engine: DeskEngine) {
    engine.findInboundTrip()
}
