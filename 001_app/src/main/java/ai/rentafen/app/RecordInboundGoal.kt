package ai.rentafen.app

/** Record the inbound enquiry as a goal, using the engine's default values. */
internal suspend fun recordInboundGoal(engine: DeskEngine) {
    engine.recordInboundEnquiry()
}
