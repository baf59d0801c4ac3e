/*
 * Builds the canned JSON payloads that a fake server returns for an estimate card, a set of proof
 * cards, the operator payment screen, the payments ledger and the deposit fee screen, and stops
 * the wrapped HttpServer on close. Five volatile fields hold the trip's mock state, and the screen
 * builders read them to choose copy, flags and which sections appear. proofCard maps a short name
 * to a receipt line plus a card kind and payload, and routes the estimate variants through
 * estimate. Nested arrays and objects are filled by builder helpers that receive the current
 * builder as their last argument.
 */
package ai.rentafen.app

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// This file shows one section of the FakeRentafenServer class. This section builds the
// fake JSON payloads for the estimate, proof card, operator payment, payments and fee screens.
// The members below belong to other sections and are only used here:
//   private fun compareCard(ids: List<String>): JsonObject
//   internal fun fakeRefund(): JsonObject?
//   private fun estimateActionsInto(actions: List<String>, builder: JsonArrayBuilder)
//   private fun estimateRangesInto(lo: Int, hi: Int, builder: JsonArrayBuilder)
//   private fun proofOptionsInto(builder: JsonArrayBuilder)
//   private fun opPaySheetInto(builder: JsonObjectBuilder)
//   private fun paymentTotalInto(builder: JsonObjectBuilder)
//   private fun depositInto(paid: Boolean, builder: JsonObjectBuilder)
//   private fun balanceInto(pay: String?, server: FakeRentafenServer, builder: JsonObjectBuilder)
//   private fun receiptsInto(paid: Boolean, signed: Boolean, pay: String?, refund: JsonObject?, builder: JsonArrayBuilder)
//   private fun feeLinesInto(builder: JsonArrayBuilder)
//   private fun payInto(st: String, builder: JsonObjectBuilder)
//   private fun receiptInto(builder: JsonObjectBuilder)
/**
 * A fake HTTP server that serves canned JSON payloads for the trip screens.
 */
class FakeRentafenServer(
    private val srv: HttpServer,
    private val tripId: String,
) : AutoCloseable {

    @Volatile
    private var landed: Boolean = false

    /**
     * Null is read as "booked" by fakePayments.
     */
    @Volatile
    private var journeyStage: String? = null

    /**
     * Null is shown as "not_invoiced" on the fee screen, and "paid" also marks the deposit paid in
     * the payments ledger.
     */
    @Volatile
    private var feeState: String? = null

    @Volatile
    private var opPayState: String = "due"

    @Volatile
    private var opPayHold: Boolean = false

    /**
     * A delay of 0 stops the server without waiting for open exchanges to finish.
     */
    override fun close() {
        srv.stop(0)
    }

    /**
     * A null actions list leaves the "actions" key out entirely, which is how the "est3" card gets
     * the default copy, while "estimates" is always written from the same lo and hi as the range
     * fields.
     */
    private fun estimate(
        actions: List<String>?,
        lo: Int = 19508,
        hi: Int = 40035,
    ): JsonObject = buildJsonObject {
        put("route", "FAB \u2192 NCE")
        put("passengers", 4)
        put("departure_date", "2026-01-12")
        put("range_low", lo)
        put("range_high", hi)
        if (actions != null) {
            putJsonArray("actions") { estimateActionsInto(actions, this) }
        }
        putJsonArray("estimates") { estimateRangesInto(lo, hi, this) }
    }

    /** Returns the receipt line and the card kind with its payload; unknown names give the live status card. */
    private fun proofCard(
        what: String,
    ): Pair<String, Pair<String, JsonObject>> = when (what) {
        "estlong" -> "Long labels and a wide figure." to (
            "estimate" to estimate(
                listOf(
                    "Show me every empty leg on this route this month",
                    "Talk to the Rentafen team about the return flight",
                ),
                119508,
                240035,
            )
        )
        "broker" -> "The team." to (
            "escalate" to buildJsonObject {
                put("title", "Passed to the Rentafen team")
                put("meta", "Someone from the team will reply to you here or by email.")
            }
        )
        "change" -> "A change." to (
            "change" to buildJsonObject {
                put("field_label", "Departure time")
                put("was", "Mon 12 Jan 09:30")
                put("now", "Mon 12 Jan 14:15")
                put("meta", "Same aircraft and crew.")
            }
        )
        "aircraft" -> "The aircraft." to (
            "aircraft" to buildJsonObject {
                put("category", "midsize_jet")
                put("manufacturer", "Cessna")
                put("model", "Citation XLS+")
                put("description", "Stand-up cabin, eight seats, a full galley and a private washroom.")
                put("seats_min", 7)
                put("seats_max", 9)
                put("range_nm", 1858)
                put("cruise_speed_kts", 441)
                put("flight_time", "1h 55m")
            }
        )
        "est1" -> "One action." to ("estimate" to estimate(listOf("Yes, find me options")))
        "est2" -> "Two long actions." to (
            "estimate" to estimate(listOf("Yes, find me options", "Compare the aircraft"))
        )
        "est3" -> "Three actions (the default copy)." to ("estimate" to estimate(null))
        "quote" -> "Two options." to (
            "option" to buildJsonObject {
                // The options array is filled entirely by the helper, so this card carries no
                // other fields.
                putJsonArray("options") { proofOptionsInto(this) }
            }
        )
        "compare" -> "Your options, side by side." to ("compare" to compareCard(emptyList()))
        "emptyleg" -> "An empty leg." to (
            "emptyleg" to buildJsonObject {
                put("origin_code", "FAB")
                put("destination_code", "NCE")
                put("departs_from", "2026-01-12")
                put("aircraft_type", "Citation XLS+")
                put("seats", 8)
                put("price", 9800)
                put("currency", "GBP")
            }
        )
        "est2short" -> "Two short actions." to ("estimate" to estimate(listOf("Book it", "Not now")))
        else -> "Live." to (
            "livestatus" to buildJsonObject {
                put("line", "Wheels up in 2 hours 10 minutes from Farnborough")
            }
        )
    }

    private fun fakeOpPayScreen(): JsonObject = buildJsonObject {
        // The state is read once so that eyebrow, title, body and flags in one payload all agree
        // even if another thread changes opPayState mid-build.
        val st = opPayState
        put("v", 1)
        put("trip_id", tripId)
        put("available", true)
        put("state", st)
        put(
            "eyebrow",
            when (st) {
                "confirmed" -> "Payment confirmed"
                "told" -> "Waiting for the operator"
                else -> "Pay the operator"
            }
        )
        put(
            "title",
            when (st) {
                "confirmed" -> "The operator has confirmed your payment"
                "told" -> "Checking your payment has arrived"
                else -> "\u00a317,116 to the operator"
            }
        )
        put(
            "body",
            when (st) {
                "confirmed" -> "Your trip is booked. Your flight brief follows nearer the day."
                "told" -> "You told us you paid on " + FakeDay.dm(0) +
                    ". The operator usually confirms within a working day; we will tell you here as soon as they do."
                else -> "Due by " + FakeDay.dowShort(FakeDay.BALANCE) +
                    ", as your agreement sets out. The operator's bank details are in your agreement, not in this app or in chat."
            }
        )
        put("amount_text", "\u00a317,116")
        put("due_label", FakeDay.dowShort(FakeDay.BALANCE))
        // put with a null String writes JsonNull, so the key is always present; it is only
        // non-null for "told".
        put("next_line", if (st == "told") "Next: you are booked, and your flight brief follows" else null)
        put("paid_label", "I've paid")
        // For example, "due" with no hold gives true, while "told", "confirmed" or any held trip
        // gives false.
        put("can_note_paid", st == "due" && !opPayHold)
        put("open_agreement_label", "Open agreement")
        put(
            "safety",
            "If you are ever asked to pay somewhere new or different, call us on a number you already know before paying."
        )
        put("hold", opPayHold)
        // The notice text follows the hold flag and is JsonNull otherwise.
        put(
            "hold_notice",
            if (opPayHold) "The Rentafen team is looking after this trip personally and will be in touch." else null
        )
        putJsonObject("sheet") { opPaySheetInto(this) }
        put("status_check", "app_operator_payment_screen")
    }

    internal fun fakePayments(): JsonObject = buildJsonObject {
        // landed takes priority over journeyStage, and the elvis applies only to the else branch,
        // so a null stage on a trip that has not landed becomes "booked".
        val stage = if (landed) "landed" else journeyStage ?: "booked"
        // A stage missing from JOURNEY_STAGES gives -1, which falls into the hidden-money branch
        // whenever "fee" is listed.
        val idx = JOURNEY_STAGES.indexOf(stage)
        put("trip_id", tripId)
        // Stages ordered before "fee" get a minimal object with just trip_id, money_visible false
        // and nothing_due true, and none of the ledger fields below.
        if (idx < JOURNEY_STAGES.indexOf("fee")) {
            put("money_visible", false)
            put("nothing_due", true)
        } else {
            // The deposit counts as paid either when feeState says so or when the trip has moved
            // past the fee stage, whatever feeState holds.
            val paid = feeState == "paid" || idx > JOURNEY_STAGES.indexOf("fee")
            val signed = idx >= JOURNEY_STAGES.indexOf("signed")
            val refund = fakeRefund()
            // The balance state only exists once the stage reaches "signed", so before that every
            // balance_* state below is skipped.
            val pay = if (signed) opPayState else null
            put("v", 1)
            put("marker", "RENTAFEN-TRIP-PAYMENTS-LEDGER-2026-11-22")
            put("money_visible", true)
            put("title", "Payments")
            // Order sets precedence: a refund wins over everything, then the operator balance,
            // then the deposit; for example, a refund whose tone is "done" yields "refunded" even
            // after the balance is confirmed.
            put(
                "state",
                when {
                    refund != null -> if (refund.str("tone") == "done") "refunded" else "refunding"
                    pay == "confirmed" -> "balance_confirmed"
                    pay == "told" -> "balance_told"
                    // Any other non-null pay state, including "due", becomes "balance_due".
                    pay != null -> "balance_due"
                    paid -> "deposit_paid"
                    else -> "deposit_due"
                }
            )
            putJsonObject("total") { paymentTotalInto(this) }
            putJsonObject("deposit") { depositInto(paid, this) }
            // this@FakeRentafenServer is needed because a bare "this" inside the builder lambda is
            // the JsonObjectBuilder.
            putJsonObject("balance") { balanceInto(pay, this@FakeRentafenServer, this) }
            // An explicit JsonNull keeps the "refund" key present when fakeRefund returns null.
            put("refund", refund ?: JsonNull)
            put("receipts_title", "Receipts")
            putJsonArray("receipts") { receiptsInto(paid, signed, pay, refund, this) }
            put("hold", opPayHold)
            put("status_check", "app_payments_screen")
        }
    }

    private fun fakeFeeScreen(): JsonObject = buildJsonObject {
        // Null is reported as "not_invoiced", and that same value drives the paid flag, the
        // explain copy and the pay section.
        val st = feeState ?: "not_invoiced"
        put("v", 1)
        put("trip_id", tripId)
        put("state", st)
        put("paid", st == "paid")
        put("title", "Deposit")
        put("invoice_number", "VJ-2611-048")
        putJsonArray("lines") { feeLinesInto(this) }
        put(
            "explain",
            when (st) {
                "due" -> "Part of your quoted price, never added to it. Your deposit is paid first and releases your contract with the operator; the balance then goes straight to the operator, so your money for the flight never passes through us."
                "paid" -> ""
                else -> "Part of your quoted price, never added to it. Your deposit is invoiced once your booking is confirmed and is paid first; the balance then goes straight to the operator, so your money for the flight never passes through us."
            }
        )
        putJsonObject("pay") { payInto(st, this) }
        put(
            "safety",
            "If you are ever asked to pay somewhere new or different, call us on a number you already know before paying."
        )
        // The receipt object exists only for "paid"; every other state writes JsonNull so the key
        // is always there.
        if (st == "paid") {
            putJsonObject("receipt") { receiptInto(this) }
        } else {
            put("receipt", JsonNull)
        }
        put("status_check", "app_fee_screen")
    }
}
