package ai.rentafen.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The structured breakdown of one editable trip: its field list with per-field editable/lock
 * treatment and the "request changes" path.
 */
data class TripEditSheet(
    val tripId: String,
    val stage: String,
    val title: String,
    val line: String,
    val changeLabel: String,
    /** Whether ANY field is directly editable. */
    val anyEditable: Boolean,
    val fields: List<TripEditField>,
    val requestChangeLabel: String? = null,
) {
    companion object {
        fun from(o: JsonObject?): TripEditSheet? {
            if (o == null) return null
            // Malformed entries (not an object, or missing key or label) are dropped one by one;
            // they never void the whole sheet.
            val fields = arr(o, "fields").mapNotNull { el ->
                val f = el as? JsonObject ?: return@mapNotNull null
                val key = str(f, "key") ?: return@mapNotNull null
                val label = str(f, "label") ?: return@mapNotNull null
                val editable = bool(f, "editable") ?: false
                // A missing change message becomes "", which forces the field's editable flag off
                // below.
                val msg = (f["change_message"] as? JsonPrimitive)?.content ?: ""
                TripEditField(
                    key = key,
                    label = label,
                    display = str(f, "display"),
                    input = str(f, "input") ?: "text",
                    // A field only counts as editable when it also carries a change message.
                    editable = editable && msg.isNotBlank(),
                    lock = str(f, "lock"),
                    changeMessage = msg,
                )
            }
            // Fields are parsed first, but a missing trip_id, title or change_label still returns
            // null for the whole sheet; stage and line default to "".
            return TripEditSheet(
                tripId = str(o, "trip_id") ?: return null,
                stage = str(o, "stage") ?: "",
                title = str(o, "title") ?: return null,
                line = str(o, "line") ?: "",
                changeLabel = str(o, "change_label") ?: return null,
                anyEditable = fields.any { it.editable },
                fields = fields,
                requestChangeLabel = str(o, "request_change_label"),
            )
        }
    }
}
