package ai.rentafen.app

/** Sends [m] through [engine]. */
internal suspend fun sendComposerMessage(engine: RentafenEngine, m: String) { engine.send(m) }
