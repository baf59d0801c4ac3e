package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/**
 * A disruption banner payload: a title and its text.
 */
data class DisruptionNotice(val title: String, val text: String) {
    companion object {
        /** Parses the notice, or null if it is absent, not operator-confirmed, or has no text. */
        fun from(o: JsonObject?): DisruptionNotice? {
            o ?: return null
            // Only an explicit true shows the banner; a null flag hides it.
            if (o.bool("operator_confirmed") != true) return null
            val title = o.str("title") ?: "An update on your flight"
            // A missing title falls back to the generic heading, but missing text drops the
            // notice.
            val text = o.str("text") ?: return null
            return DisruptionNotice(title, text)
        }
    }
}
