package ai.rentafen.app

/** Resolves the web link for the given URL through the engine and opens it. */
internal suspend fun openWebLink(platform: RentafenPlatform, engine: RentafenEngine, base: String) {
    // Opens the link the engine resolves, not the base URL.
    platform.openLink(engine.webLink(base))
}
