package ai.rentafen.app

internal suspend fun verifyStepUpCode(
    st: AppState,
    engine: RentafenEngine,
    c: String,
    platform: RentafenPlatform
) {
    // Captured before the suspending verify call, so the branch uses the kind pending on entry.
    val sign = st.stepUpPending == "sign"
    // A null URL opens nothing.
    engine.verifyStepUp(c)?.let { url ->
        if (sign) {
            // signing opens in the in-app tab; its callback refreshes the engine
            InAppTab.open(platform, url) { engine.refreshAsync() }
        } else {
            openFeeLink(engine, platform, engine.lastLinkKind, url)
        }
    }
}
