package ai.rentafen.app

private suspend fun signOutAccount(engine: RentafenEngine) {
    // Suspends until signOut returns; nothing here catches its failures.
    engine.signOut()
}
