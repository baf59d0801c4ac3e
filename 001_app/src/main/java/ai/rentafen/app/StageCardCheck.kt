package ai.rentafen.app

/**
 * Runs the check action for a stage card's route.
 */
suspend fun runStageCardCheck(
    route: String,
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
) {
    // Forwards route, engine, st and platform unchanged and adds no behaviour.
    runOptionsAction(route, engine, st, platform)
}
