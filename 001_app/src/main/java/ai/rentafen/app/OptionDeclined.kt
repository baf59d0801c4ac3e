package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/**
 * The refused option: why it was declined and whether the decline can be undone.
 */
data class OptionDeclined(
    val reason: String,
    val canUndo: Boolean,
) {
    companion object {
        fun from(o: JsonObject?): OptionDeclined? {
            if (o == null) return null
            // Without a reason there is no decline. can_undo is true unless explicitly false.
            return OptionDeclined(
                reason = o.str("reason") ?: return null,
                canUndo = o.bool("can_undo") != false,
            )
        }
    }
}
