package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/**
 * A payload card: a kind tag plus its raw `data` block.
 */
data class Card(val kind: String, val data: JsonObject)
