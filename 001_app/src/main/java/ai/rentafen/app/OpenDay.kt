package ai.rentafen.app

/** Load the owner's day through the engine. */
internal suspend fun openDay(engine: DeskEngine) {
    // Suspends until the engine call returns; its exceptions reach the caller.
    engine.openDay()
}
