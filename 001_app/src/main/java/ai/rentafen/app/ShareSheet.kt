package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/** The wording for sharing one option on one trip, as read from the server's JSON.
 *
 * The share screen's own words come from the `copy` object; each falls back to a
 * built-in default when the server sends none. */
data class ShareSheet(
    val tripId: String?,
    val optionId: String,
    val label: String,      // "Challenger 650"
    val priceLine: String?, // "$120,000"
    val readBack: String?,
    val maxRecipients: Int,
    // The share screen's own words.
    val title: String,
    val body: String,
    val emailLabel: String,
    val emailHint: String,
    val sendLabel: String,
    val copyLabel: String,
    val shareLabel: String,
    val copied: String,
) {
    /** The one line under the heading: "Challenger 650, $120,000 all in". */
    val optionLine: String
        get() = if (priceLine.isNullOrBlank()) label else "$label, $priceLine all in"

    companion object {
        /**
         * Returns null when o is null or has no option_id. Every other key is optional: label
         * falls back to aircraft_type and then to "Aircraft", and maxRecipients falls back to 5.
         */
        fun from(o: JsonObject?): ShareSheet? {
            if (o == null) return null
            // option_id is the one required key. Without it the whole sheet is null rather than
            // built from defaults.
            val optionId = str(o, "option_id") ?: return null
            // The copy object may be absent. Then every wording field below takes its built-in
            // default.
            val copy = obj(o, "copy")
            // Defaults so a sheet without wording does not render a blank card.
            return ShareSheet(
                tripId = str(o, "trip_id"),
                optionId = optionId,
                label = str(o, "label") ?: str(o, "aircraft_type") ?: "Aircraft",
                priceLine = str(o, "price_line"),
                readBack = str(o, "read_back"),
                maxRecipients = int_(o, "max_recipients") ?: 5,
                title = copy?.let { str(it, "title") } ?: "Share this option",
                body = copy?.let { str(it, "body") }
                    ?: "The page shows the aircraft, the route and the all-in price. The operator's name and the aircraft's registration are not shown.",
                emailLabel = copy?.let { str(it, "email_label") } ?: "Email addresses",
                emailHint = copy?.let { str(it, "email_hint") } ?: "Up to five, separated by commas",
                sendLabel = copy?.let { str(it, "send_label") } ?: "Send email",
                copyLabel = copy?.let { str(it, "copy_label") } ?: "Copy link",
                shareLabel = copy?.let { str(it, "share_label") } ?: "Share link",
                copied = copy?.let { str(it, "copied") } ?: "Link copied",
            )
        }
    }
}
