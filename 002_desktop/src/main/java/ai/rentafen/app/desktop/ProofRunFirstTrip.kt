package ai.rentafen.app.desktop

import ai.rentafen.app.RentafenEngine

/** Sends the first-trip request to the engine. */
suspend fun proofRunFirstTrip(engine: RentafenEngine) {
    // The wording is fixed, so every run sends an identical first-trip request.
    engine.send("Yes, start the enquiry for two on Friday 4 December")
}
