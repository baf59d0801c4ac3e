package ai.rentafen.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The server's decline sheet for an option (app_decline_option without a reason). */
data class DeclineSheet(
    val tripId: String?,
    val title: String?,
    val label: String?,
    val body: String?,
    val reasons: List<String>,
    val cancelLabel: String?,
    val confirmLabel: String?,
    val canSend: Boolean,
) {
    companion object {
        fun from(o: JsonObject?): DeclineSheet? {
            if (o == null) return null
            // A reason is a string, or an object with a label (else its key).
            val reasons = o.arr("reasons").mapNotNull { e ->
                (e as? JsonPrimitive)?.content ?: (e as? JsonObject)?.let { it.str("label") ?: it.str("key") }
            }
            return DeclineSheet(
                tripId = o.str("trip_id"),
                title = o.str("title"),
                label = o.str("label"),
                body = o.str("body"),
                reasons = reasons.ifEmpty { DECLINE_REASONS },
                cancelLabel = o.str("cancel_label"),
                confirmLabel = o.str("send_label"),
                canSend = o.bool("can_send") != false,
            )
        }
    }
}
