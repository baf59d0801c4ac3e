package ai.rentafen.app

/** Opens the brokerage-fee receipt document. */
private suspend fun openFeeReceipt(engine: RentafenEngine) {
    engine.openDocument("brokerage_fee_receipt")
}

/** Fetches the pay link and opens it, if the engine returns one. */
private suspend fun payFeeLink(engine: RentafenEngine, platform: RentafenPlatform) {
    // When payLink returns null, nothing is opened and no error surfaces.
    engine.payLink()?.let { openFeeLink(engine, platform, "brokerage_fee_pay", it) }
}
