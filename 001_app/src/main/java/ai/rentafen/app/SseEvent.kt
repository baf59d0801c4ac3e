package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/** One server-sent event: its name and JSON data. */
data class SseEvent(val name: String, val data: JsonObject)
