/*
 * Suspending pass-through that hands a card's key and JSON object to the engine.
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

internal suspend fun tapCard(engine: RentafenEngine, key: String, card: JsonObject) {
    engine.callCardTap(key, card)
}
