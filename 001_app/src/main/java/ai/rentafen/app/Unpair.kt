package ai.rentafen.app

/** Sever the trip pair. */
internal suspend fun unpair(engine: DeskEngine) {
    engine.unpair()
}
