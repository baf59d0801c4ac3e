/*
 * Turns the help sheet tool's JSON reply into an immutable value with derived call labels. Only
 * reply_line is required; missing booleans become false, missing strings become empty or null, and
 * call defaults to "none". Slots and the booking body come from the nested call_offer object.
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/**
 * The help sheet's decoded payload. [from] returns null when the payload
 * has no reply line.
 */
data class HelpSheetData(
    val tripId: String,
    val deskOpenNow: Boolean,
    val hoursLine: String,
    val replyLine: String,
    val travelDay: Boolean,
    val travelDayLine: String?,
    val call: String, // "call_now", "book_a_call", "none"
    val callLine: String,
    val slots: List<CallSlot>,
    val priority: PriorityMessage? = null,
    val bookBody: String?,
) {
    /**
     * Any value other than "call_now", including "none", yields "Book a call", so check
     * callOffered first.
     */
    val callTitle: String
        get() = if (call == "call_now") "Call us" else "Book a call"
    val callOffered: Boolean get() = call == "call_now" || call == "book_a_call"

    companion object {
        fun from(tripId: String, o: JsonObject): HelpSheetData? {
            // Without reply_line the payload is rejected, and HelpEngine.open shows its failure
            // message.
            val replyLine = str(o, "reply_line") ?: return null
            // A missing or non-object call_offer gives null here, which leaves bookBody null.
            val offer = o["call_offer"] as? JsonObject
            return HelpSheetData(
                tripId = str(o, "trip_id") ?: tripId,
                deskOpenNow = bool(o, "desk_open_now") == true,
                hoursLine = str(o, "hours_line") ?: "",
                replyLine = replyLine,
                travelDay = bool(o, "travel_day") == true,
                travelDayLine = str(o, "travel_day_line"),
                call = str(o, "call") ?: "none",
                callLine = str(o, "call_line") ?: "",
                slots = CallSlot.list(offer),
                priority = (o["last_priority_message"] as? JsonObject)?.let { PriorityMessage.from(it) },
                bookBody = offer?.let { str(it, "body") },
            )
        }
    }
}
