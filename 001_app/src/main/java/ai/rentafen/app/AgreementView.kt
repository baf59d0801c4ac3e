package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/** The server's agreement view (state machine; never derived locally). */
data class AgreementView(
    val state: String,
    val canSign: Boolean,
    val canAddSignedCopy: Boolean,
    val feeDue: Boolean,
    val feeCard: FeeCardWords? = null,
    val readyBody: String? = null,
) {
    /** Only this state may be called "signed" — never infer it. */
    val signed: Boolean get() = state == "signed"

    companion object {
        fun from(o: JsonObject?): AgreementView? {
            if (o == null) return null
            // A missing state, or one outside AGREEMENT_STATES, yields no view at all rather than
            // a default.
            val st = o.str("state")?.takeIf { it in AGREEMENT_STATES }
                ?: return null
            // "signed" is only shown when the server allows saying so.
            if (st == "signed" && o.bool("may_say_signed") != true) {
                // The downgraded view keeps only fee_due; it drops the fee card and ready body and
                // allows neither signing nor adding a copy.
                return AgreementView(
                    "being_checked", canSign = false,
                    canAddSignedCopy = false,
                    feeDue = o.bool("fee_due") == true,
                )
            }
            // Absent or non-true flags read as false.
            return AgreementView(
                state = st,
                canSign = o.bool("can_sign") == true,
                canAddSignedCopy = o.bool("can_add_signed_copy") == true,
                feeDue = o.bool("fee_due") == true,
                feeCard = FeeCardWords.from(o.obj("fee_card")),
                readyBody = o.str("ready_body"),
            )
        }
    }
}
