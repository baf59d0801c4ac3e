package ai.rentafen.app

/** Finish the current inbound enquiry. */
internal suspend fun finishInbound(engine: DeskEngine) {
    engine.finishInbound()
}
