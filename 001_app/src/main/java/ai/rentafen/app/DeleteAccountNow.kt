package ai.rentafen.app

private suspend fun deleteAccountNow(engine: RentafenEngine) {
    // Called directly; nothing here confirms first or catches failures.
    engine.deleteAccount()
}
