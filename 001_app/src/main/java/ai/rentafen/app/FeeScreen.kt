package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/**
 * The brokerage-fee screen as sent by the server: title, the lines, the explain copy, the
 * pay options and the optional receipt.
 */
data class FeeScreen(
    val tripId: String?,
    val state: String,
    val paid: Boolean,
    val title: String,
    val lines: List<FeeLine>,
    val explain: String,
    /** Whether "pay now" may appear at all; an absent pay block hides it. */
    val payAvailable: Boolean,
    val walletLabelAndroid: String?,
    val walletLabelIos: String?,
    val cardLabel: String?,
    val bankLead: String?,
    val bankLink: String?,
    val safety: String?,
    val receipt: FeeReceipt?,
) {
    /** The wallet-pay button label for this platform, or null when pay stays hidden. */
    fun walletLabel(clientName: String): String? {
        if (!payAvailable) return null
        // The iOS check runs first, so a name containing both "ios" and "android" gets the iOS
        // label. Matching is case-sensitive, and any other name gets null.
        val contains = clientName.contains("ios")
        return if (contains) walletLabelIos else
            if (clientName.contains("android")) walletLabelAndroid else null
    }

    companion object {
        /**
         * Returns null when "state" or "title" is missing; the title check exits this function,
         * not just that argument. Without a "paid" flag, paid follows state, so state "paid" gives
         * true.
         */
        fun from(o: JsonObject): FeeScreen? {
            val state = o.str("state") ?: return null
            val pay = o.obj("pay")
            val r = o.obj("receipt")
            return FeeScreen(
                tripId = o.str("trip_id"),
                state = state,
                paid = o.bool("paid") ?: (state == "paid"),
                title = o.str("title") ?: return null,
                lines = o.arr("lines").mapNotNull { el ->
                    val l = el as? JsonObject ?: return@mapNotNull null
                    // Entries that are not objects or lack a "key" are dropped; missing label and
                    // text become empty strings.
                    FeeLine(
                        key = l.str("key") ?: return@mapNotNull null,
                        label = l.str("label") ?: "",
                        text = l.str("text") ?: "",
                        emphasis = l.str("emphasis"),
                        dueText = l.str("due_text"),
                    )
                },
                explain = o.str("explain") ?: "",
                /** False when the payload has no pay block or no "available" flag. */
                payAvailable = pay?.bool("available") ?: false,
                walletLabelAndroid = pay?.str("wallet_label_android"),
                walletLabelIos = pay?.str("wallet_label_ios"),
                cardLabel = pay?.str("card_label"),
                bankLead = pay?.str("bank_transfer_lead"),
                bankLink = pay?.str("bank_transfer_link"),
                /** The safety line, null when the server does not ship it. */
                safety = o.str("safety"),
                receipt = r?.let {
                    // A present receipt block always yields a receipt, with missing text empty and
                    // available false.
                    FeeReceipt(
                        title = it.str("title") ?: "",
                        headline = it.str("headline") ?: "",
                        body = it.str("body") ?: "",
                        docTitle = it.str("doc_title") ?: "",
                        docSub = it.str("doc_sub") ?: "",
                        saveLabel = it.str("save_label") ?: "",
                        available = it.bool("available") ?: false,
                    )
                },
            )
        }
    }
}
