package ai.rentafen.app

/** Book a picked slot through the engine. */
suspend fun bookSlot(engine: RentafenEngine, key: String) {
    // For example, "slot:abc" becomes "abc"; a key without the prefix passes unchanged.
    engine.bookCall(key.removePrefix("slot:"))
}
