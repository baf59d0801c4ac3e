package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/** One message in a trip's conversation, parsed from its JSON form. */
data class TripMessage(
    val id: String,
    val from: String,       // e.g. "you" | "rentafen" | "broker"
    val kind: String,       // e.g. "agent" | "flight_update"
    val text: String,
    val at: String?,
    val name: String?,
    val card: Card? = null, // only set for a "call_offer" card
) {
    /**
     * A missing sender defaults to "rentafen", so only an explicit "you" counts as mine.
     */
    val mine get() = from == "you"
    val broker get() = from == "broker"
    val flightUpdate get() = kind == "flight_update"

    companion object {
        fun from(o: JsonObject?): TripMessage? {
            o ?: return null
            // A message without text yields null. A missing id falls back to the text's hash, so
            // two messages with identical text get the same id.
            val text = o.str("text") ?: return null
            return TripMessage(
                id = o.str("id") ?: text.hashCode().toString(),
                from = o.str("from") ?: "rentafen",
                kind = o.str("kind") ?: "agent",
                text = text,
                at = o.str("at"),
                name = o.str("name"),
                card = o.obj("card")?.let { c -> c.str("kind")?.takeIf { it == "call_offer" }?.let { Card(it, c) } },
            )
        }
    }
}
