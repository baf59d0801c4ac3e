/*
 * Builds a read-only payment ledger from a server JSON object. The companion's from checks for
 * visible money and a deposit block, then adds a deposit row, an optional balance row and an
 * optional total row in that order, and collects receipts. Each row's state is reduced to done,
 * due, told or none. Callers look up a row by key through row.
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The money ledger. Every amount is shown as the server sent it; nothing is recomputed here. */
data class PaymentsView(
    val tripId: String?, val title: String, val state: String,
    val rows: List<PaymentRow>, val refundShown: Boolean,
    val receiptsTitle: String, val receipts: List<PaymentReceipt>,
) {
    /**
     * Each row kind uses a fixed key and is added at most once, so each key matches at most one
     * row.
     */
    fun row(key: String): PaymentRow? = rows.firstOrNull { it.key == key }

    companion object {
        /** Null unless money is visible and a deposit block is present. */
        fun from(o: JsonObject?): PaymentsView? {
            o ?: return null
            if (o.bool("money_visible") != true) return null
            val dep = o.obj("deposit") ?: return null
            val bal = o.obj("balance")
            val refund = o.obj("refund")
            val rows = mutableListOf<PaymentRow>()
            val paid = dep.bool("paid") == true
            // Refund wording wins over the deposit's own status line. If a paid deposit has only
            // method_label, the sub is just that label, because listOfNotNull drops the missing
            // paid_on.
            val depSub = when {
                refund != null -> refund.str("eyebrow") ?: ""
                dep.str("status_line") != null -> dep.str("status_line")!!
                paid -> listOfNotNull(dep.str("method_label"), dep.str("paid_on")).joinToString(" · ")
                else -> dep.str("line_label") ?: ""
            }
            // A refund makes the deposit "told" unless its tone is "done". Without a refund, paid
            // means "done" and unpaid means "due".
            val depState = if (refund != null) (if (refund.str("tone") == "done") "done" else "told")
                           else if (paid) "done" else "due"
            rows += PaymentRow("deposit", dep.str("label") ?: "", depSub,
                dep.str("amount_text") ?: "", depState)
            if (bal != null) {
                val st = bal.str("state")
                // A missing or unrecognised balance state maps to "none".
                rows += PaymentRow("balance", bal.str("label") ?: "",
                    bal.str("status_line") ?: bal.str("line_label") ?: "",
                    bal.str("amount_text") ?: "",
                    when (st) { "confirmed" -> "done"; "due" -> "due"; "told" -> "told"; else -> "none" })
            }
            // Only primitive parts are joined with " + ", and other elements are skipped. This row
            // is the only one marked strong.
            o.obj("total")?.let { t ->
                rows += PaymentRow("total", t.str("label") ?: "",
                    t.arr("parts").mapNotNull { (it as? JsonPrimitive)?.content }.joinToString(" + "),
                    t.str("amount_text") ?: "", "none", strong = true)
            }
            val receipts = o.arr("receipts").mapNotNull { el ->
                val r = el as? JsonObject ?: return@mapNotNull null
                // A receipt without a kind is dropped, and available is false unless the server
                // says true.
                PaymentReceipt(r.str("kind") ?: return@mapNotNull null, r.str("title") ?: "",
                    r.bool("available") == true, r.str("url"))
            }
            // refundShown is true whenever a refund block is present.
            return PaymentsView(o.str("trip_id"), o.str("title") ?: "", o.str("state") ?: "",
                rows, refund != null, o.str("receipts_title") ?: "", receipts)
        }
    }
}
