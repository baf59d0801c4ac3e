package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/// The sheet for picking one aircraft option: which option, its label and
/// price, the read-back and copy shown before confirming, the confirm button's
/// label, the undo window, the confirm token, an optional refusal line, and
/// the live assessment.
data class ChooseSheet(
    val tripId: String?,
    val optionId: String,
    val label: String,
    val priceLine: String?,
    val readBack: String?,
    val copy: String,
    val confirmLabel: String,
    val undoMinutes: Int,
    /// Null when the wire token is missing or blank.
    val token: String?,
    /// Null when the wire refusal is missing or blank.
    val refusal: String?,
    val live: ChoiceLive?,
) {
    /// Header title built from the label.
    val title: String get() = requestTitle(label)

    companion object {
        /// Reads a sheet from its wire object; null without an option id.
        fun from(o: JsonObject?): ChooseSheet? {
            if (o == null) return null
            // The option id is the only required field. Without it there is nothing to confirm, so
            // the whole sheet is dropped.
            val optionId = o.str("option_id") ?: return null
            // Other missing fields fall back: the label to aircraft_type, then "Aircraft", and the
            // undo window to 10 minutes. Blank tokens and refusals become null, so callers need
            // only a null check.
            return ChooseSheet(
                tripId = o.str("trip_id"),
                optionId = optionId,
                label = o.str("label") ?: o.str("aircraft_type") ?: "Aircraft",
                priceLine = o.str("price_line"),
                readBack = o.str("read_back"),
                copy = o.str("copy")
                    ?: "We'll check with the operator that it's available and come back to you. Nothing is booked yet. We check one aircraft at a time, so the others wait until you hear from us.",
                confirmLabel = o.str("confirm_label") ?: "Confirm",
                undoMinutes = o.int("undo_minutes") ?: 10,
                token = o.str("confirm_token")?.takeIf { it.isNotBlank() },
                refusal = o.str("refusal")?.takeIf { it.isNotBlank() },
                live = ChoiceLive.from(o.obj("live")),
            )
        }
    }
}

/** The choose sheet's title for an option [label]. */
internal fun requestTitle(label: String): String = "Request the $label"
