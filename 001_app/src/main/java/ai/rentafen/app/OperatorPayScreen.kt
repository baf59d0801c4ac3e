/*
 * Turns a JSON object into an immutable payment screen model, copying top-level fields and
 * flattening the nested sheet object into sheet-prefixed fields plus a list of paid options. All
 * parsing goes through the companion's from method.
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

data class OperatorPayScreen(
    val tripId: String?,
    val available: Boolean,
    val state: String?,
    val eyebrow: String,
    val title: String,
    val body: String,
    val nextLine: String?,
    val paidLabel: String,
    val canNotePaid: Boolean,
    val openAgreementLabel: String,
    val safety: String?,
    val hold: Boolean,
    val holdNotice: String?,
    val sheetEyebrow: String,
    val sheetHeadline: String,
    val sheetBody: String,
    val sheetQuestion: String,
    val options: List<PaidOption>,
    val confirmLabel: String,
) {
    companion object {
        fun from(o: JsonObject?): OperatorPayScreen? {
            // A null input yields null rather than an empty screen, so callers must handle
            // absence.
            o ?: return null
            // If sheet is absent, the safe calls below make every sheet text empty and options an
            // empty list.
            val sheet = o.obj("sheet")
            // Flags use == true so a missing or non-true value reads as false; optional texts stay
            // null while labels fall back to empty strings.
            return OperatorPayScreen(
                tripId = o.str("trip_id"),
                available = o.bool("available") == true,
                state = o.str("state"),
                eyebrow = o.str("eyebrow").orEmpty(),
                title = o.str("title").orEmpty(),
                body = o.str("body").orEmpty(),
                nextLine = o.str("next_line"),
                paidLabel = o.str("paid_label").orEmpty(),
                canNotePaid = o.bool("can_note_paid") == true,
                openAgreementLabel = o.str("open_agreement_label").orEmpty(),
                safety = o.str("safety"),
                hold = o.bool("hold") == true,
                holdNotice = o.str("hold_notice"),
                sheetEyebrow = sheet?.str("eyebrow").orEmpty(),
                sheetHeadline = sheet?.str("headline").orEmpty(),
                sheetBody = sheet?.str("body").orEmpty(),
                sheetQuestion = sheet?.str("question").orEmpty(),
                // Options that are not objects or have no key are skipped.
                options = sheet?.arr("options")?.mapNotNull { e ->
                    val p = e as? JsonObject ?: return@mapNotNull null
                    // An option with a key but no label is kept with empty label text.
                    PaidOption(key = p.str("key") ?: return@mapNotNull null, label = p.str("label").orEmpty())
                }.orEmpty(),
                confirmLabel = sheet?.str("confirm_label").orEmpty(),
            )
        }
    }
}
