/*
 * Builds a FlightBrief from the timeline's brief JSON, giving the title a default and flattening
 * the handling object into one line.
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/** The flight brief of the status timeline: its labelled lines, where the aircraft is, the meeting point and what to bring. */
data class FlightBrief(
    val title: String,
    val lines: List<Pair<String, String>>,
    val aircraftNow: String?,
    val handlingText: String?,
    val bring: String?,
) {
    companion object {
        /** Null when absent or not available; lines without a label or text are dropped. */
        fun from(o: JsonObject?): FlightBrief? {
            o ?: return null
            // Only an explicit false hides the brief; a missing available key keeps it.
            if (o.bool("available") == false) return null
            // The labelled returns leave only the mapNotNull lambda, so an entry that is not an
            // object or lacks a label or text is skipped rather than the whole brief.
            val lines = o.arr("lines").mapNotNull { (it as? JsonObject)?.let { l -> (l.str("label") ?: return@mapNotNull null) to (l.str("text") ?: return@mapNotNull null) } }
            val handling = o.obj("handling")
            return FlightBrief(
                title = o.str("title") ?: "Your flight brief",
                lines = lines,
                aircraftNow = o.str("aircraft_now"),
                handlingText = handling?.let { h -> listOfNotNull(h.str("label"), h.str("text")).joinToString(": ").ifEmpty { null } },
                bring = o.str("bring"),
            )
        }
    }
}
