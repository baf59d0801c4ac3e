package ai.rentafen.app

/** Read the pair snapshot through the engine. */
internal suspend fun openPair(engine: DeskEngine) {
    engine.openPair()
}
