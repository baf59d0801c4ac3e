package ai.rentafen.app

/** Collects the handset's phone state into the engine. */
internal suspend fun DeskEngine.watchPhone(phone: DeskPhone) {
    // Suspends for as long as phone.state emits; cancel the caller to stop watching.
    phone.state.collect(PhoneStateCollector(this, phone))
}
