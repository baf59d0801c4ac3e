package ai.rentafen.app

// Opens the user's signed agreement document.
internal suspend fun openAgreementDocument(engine: RentafenEngine) {
    // Suspends until the engine's open call for "agreement" returns.
    engine.openDocument("agreement")
}
