package ai.rentafen.app

private suspend fun verifyEmailCode(
    engine: RentafenEngine,
    code: String,
) {
    // The code is forwarded as given, with no trimming or check.
    engine.verifyEmailChange(code)
}
