package ai.rentafen.app

/**
 * Runs one of the agreement card's actions: known keys open their own
 * surface (fee, reader, agreement document, signed copy, paid sheet);
 * any other key sends [words] under that key.
 */
internal suspend fun runAgreementAction(
    key: String,
    engine: RentafenEngine,
    platform: RentafenPlatform,
    words: String,
) {
    // Any key not listed falls through to send, so an unrecognised or misspelled action key sends
    // words rather than opening a surface.
    when (key) {
        "pay_fee" -> engine.openFee()
        "read_and_sign" -> readAndSign(engine, platform)
        "open_agreement" -> engine.openDocument("agreement")
        "add_signed_copy" -> engine.openSignedCopy()
        "operator_paid" -> engine.openPaidSheet()
        else -> engine.send(words, key)
    }
}
