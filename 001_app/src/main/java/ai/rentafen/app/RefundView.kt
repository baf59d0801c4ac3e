package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/**
 * A render model for a refund card, built from the wire model.
 */
data class RefundView(
    val tripId: String?,
    val eyebrow: String,
    val tone: String,
    val status: String,
    val method: String,
    val steps: List<RefundStep>,
    val button: RefundButton?,
) {
    /** True once the refund tone is "done". */
    val done: Boolean get() = tone == "done"

    /** True when the refund waits for the user to add a BTC address. */
    val wantsAddress: Boolean
        get() = status == "pending_address" && button?.action == "add_btc_address"

    val addressStep: RefundStep? get() = steps.firstOrNull { it.key == "address" }

    companion object {
        /**
         * Parses a refund view object leniently; `null` if the eyebrow or all steps are missing.
         * Only the first four steps are kept, and only https button links.
         */
        fun from(o: JsonObject?, tripId: String? = null): RefundView? {
            if (o == null) return null
            val steps = arr(o, "steps").mapNotNull { el ->
                val s = el as? JsonObject ?: return@mapNotNull null
                val key = str(s, "key") ?: return@mapNotNull null
                RefundStep(key, str(s, "state") ?: "todo", str(s, "title") ?: "", str(s, "meta") ?: "")
            }
            val eyebrow = str(o, "eyebrow") ?: return null
            // Checked after filtering, so a list whose steps all lack a key also yields null.
            if (steps.isEmpty()) return null
            val b = obj(o, "button")
            // Steps are capped after filtering: six valid steps keep the first four. A button
            // without a label is dropped; a non-https link becomes null but keeps the button.
            return RefundView(
                tripId = tripId,
                eyebrow = eyebrow,
                tone = str(o, "tone") ?: "progress",
                status = str(o, "status") ?: "pending",
                method = str(o, "method") ?: "",
                steps = steps.take(4),
                button = if (b == null || str(b, "label") == null) null else RefundButton(
                    label = str(b, "label")!!,
                    action = str(b, "action") ?: "",
                    url = str(b, "url")?.takeIf { it.startsWith("https://") },
                    primary = str(b, "kind") == "primary",
                ),
            )
        }
    }
}
