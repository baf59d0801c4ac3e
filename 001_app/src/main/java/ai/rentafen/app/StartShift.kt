package ai.rentafen.app

/** Start the shift through the engine. */
internal suspend fun startShift(engine: DeskEngine) {
    engine.startShift()
}
