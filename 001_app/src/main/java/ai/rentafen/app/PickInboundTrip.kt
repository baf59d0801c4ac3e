package ai.rentafen.app

/** Match the trip with reference [ref] to the inbound enquiry. */
internal suspend fun pickInboundTrip(engine: DeskEngine, ref: String) {
    // The reference goes to the engine exactly as given, without checks.
    engine.pickInboundTrip(ref)
}
