/*
 * Fills caller-supplied kotlinx.serialization builders with fixed demo rows for the deposit and
 * balance cards, document list, fee breakdown, wallet and paid panels, refund steps and
 * change-request form. Every helper writes into a JsonObjectBuilder or JsonArrayBuilder it is
 * handed, except refundStep, which returns its object. State arrives as a paid flag, a balance
 * state string such as "due", "told" or "confirmed", and the shared opPayHold flag. Dates come
 * from FakeDay, and amounts are literals that must stay consistent (1,284 + 17,116 = 18,400).
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Builds the fake JSON rows for the payments, fee, refund and change-request screens.
class FakeRentafenServer : AutoCloseable {

    /**
     * Volatile so a write on another thread is seen by the next build; while true it turns off
     * can_note_paid even when the balance is due.
     */
    @Volatile private var opPayHold: Boolean = false

    // ----- Payment: deposit paid to Rentafen, balance paid to the operator. -----

    private fun depositRow(paid: Boolean, b: JsonObjectBuilder) {
        // The paid flag flips every field at once: true gives state "paid", today's date, "Card"
        // and no pay_tool; false gives "due", nulls and the fee-screen tool.
        b.put("label", "Deposit")
        b.put("line_label", "Deposit, paid to Rentafen")
        b.put("amount_text", "\u00a31,284")
        b.put("paid", paid)
        b.put("state", if (paid) "paid" else "due")
        // Putting null still writes the key as an explicit JSON null, so the row has the same keys
        // either way.
        b.put("paid_on", if (paid) FakeDay.dm(0) else null)
        b.put("method_label", if (paid) "Card" else null)
        b.put("pay_tool", if (paid) null else "app_fee_screen")
    }

    private fun balanceRow(pay: String?, b: JsonObjectBuilder) {
        b.put("label", "Balance")
        b.put("line_label", "Balance, paid to the operator under your contract")
        b.put("to", "Paid to the operator under your contract")
        b.put("amount_text", "\u00a317,116")
        b.put("state", pay)
        b.put(
            "status_line",
            when (pay) {
                "confirmed" -> "Confirmed by the operator ${FakeDay.dm(0)}"
                "told" -> "You told us ${FakeDay.dm(0)} \u00b7 checking with operator"
                // A null state yields a null status line; any other unlisted value, including
                // "due", falls to the due-day line from FakeDay.BALANCE.
                null -> null
                else -> "Due ${FakeDay.dowShort(FakeDay.BALANCE)}"
            },
        )
        // Only the exact state "due" with no hold allows noting payment, so "told" or "confirmed"
        // cannot be noted twice.
        b.put("can_note_paid", pay == "due" && !opPayHold)
        b.put("note_tool", "app_operator_paid")
    }

    /**
     * Appends up to four rows in fixed order (deposit receipt, contract, balance confirmation,
     * refund receipt), each only when its input holds; all false or null appends nothing.
     */
    private fun documentRows(paid: Boolean, signed: Boolean, pay: String?, refund: JsonObject?, arr: JsonArrayBuilder) {
        if (paid) arr.add(buildJsonObject {
            put("kind", "brokerage_fee_receipt"); put("title", "Deposit receipt")
            put("sub", "Paid ${FakeDay.dm(0)} \u00b7 VJ-2611-048"); put("available", true)
            put("open_tool", "get_document_pdf")
        })
        if (signed) arr.add(buildJsonObject {
            put("kind", "agreement"); put("title", "Signed contract")
            put("sub", "With the operator"); put("available", true)
            put("open_tool", "get_document_pdf")
        })
        if (pay == "confirmed") arr.add(buildJsonObject {
            put("kind", "balance_confirmation"); put("title", "Balance confirmation")
            put("sub", FakeDay.dm(0)); put("available", true)
            put("open_tool", "get_document_pdf")
        })
        // A refund row is added whenever refund is non-null; when the button or its url is absent
        // the row stays, with available false and url null.
        if (refund != null) {
            val button = refund.obj("button")
            val url = button?.str("url")
            arr.add(buildJsonObject {
                put("kind", "refund_receipt"); put("title", "Refund receipt")
                put("sub", refund.str("amount_text")); put("available", url != null); put("url", url)
            })
        }
    }

    /**
     * Rows run from the quoted total to the deposit and then the balance, and the emphasis values
     * rank them strong, voice and muted.
     */
    private fun feeRows(arr: JsonArrayBuilder) {
        arr.add(buildJsonObject {
            put("key", "all_in"); put("label", "Your quoted price")
            put("text", "\u00a318,400"); put("emphasis", "strong")
        })
        arr.add(buildJsonObject {
            put("key", "fee"); put("label", "Deposit, paid to Rentafen")
            put("text", "\u00a31,284"); put("emphasis", "voice")
        })
        arr.add(buildJsonObject {
            put("key", "flight"); put("label", "Balance, paid to the operator under your contract")
            put("text", "\u00a317,116"); put("emphasis", "muted")
            // Uses the same FakeDay.BALANCE offset as the balance status line, but formatted with
            // dm instead of dowShort.
            put("due_text", "Pay by ${FakeDay.dm(FakeDay.BALANCE)}")
        })
    }

    /**
     * available is true only for the exact state "due"; the labels and step_up_required never
     * vary.
     */
    private fun walletFields(st: String, b: JsonObjectBuilder) {
        b.put("available", st == "due")
        b.put("wallet_label_android", "Pay with Google Pay")
        b.put("wallet_label_ios", "Pay with Apple Pay")
        b.put("card_label", "Pay by card")
        b.put("link_tool", "get_payment_link")
        b.put("step_up_required", false)
        b.put("bank_transfer_lead", "Prefer a bank transfer?")
        b.put("bank_transfer_link", "Our bank details are on your invoice")
    }

    /**
     * available is set true unconditionally, and doc_sub and document_kind match the deposit
     * receipt row in documentRows.
     */
    private fun paidFields(b: JsonObjectBuilder) {
        b.put("available", true)
        b.put("title", "Payment received")
        b.put("headline", "Thank you, your deposit is paid")
        b.put("body", "Received \u00a31,284 on ${FakeDay.dm(0)}. The operator is now releasing your agreement to you.")
        b.put("doc_title", "Deposit receipt")
        b.put("doc_sub", "Paid ${FakeDay.dm(0)} \u00b7 VJ-2611-048")
        b.put("save_label", "Save receipt (PDF)")
        b.put("document_kind", "brokerage_fee_receipt")
        b.put("paid_on", FakeDay.dm(0))
    }

    // ----- Refund. -----

    private fun refundStep(k: String, s: String, t: String, m: String) = buildJsonObject {
        // The key order here is the order in the built object.
        put("key", k); put("state", s); put("title", t); put("meta", m)
    }

    // ----- Request a change. -----

    private fun changeChips(arr: JsonArrayBuilder) {
        // List order sets the order of the chips.
        val chips = listOf(
            Triple("time", "Time", "New time"),
            Triple("passengers", "Passengers", "New number of passengers"),
            Triple("date", "Date", "New date"),
            Triple("other", "Something else", "What would you like to change?"),
        )
        for ((k, chip, nl) in chips) {
            // When changeNow gives null, both now and value are written as null and changeShow is
            // not called.
            val cur = changeNow(k)
            arr.add(buildJsonObject {
                put("key", k); put("chip", chip); put("now_label", "Now")
                put("now", cur?.let { changeShow(k, it) }); put("new_label", nl)
                // Any key outside date, time and passengers, here only "other", gets a text input.
                put("input", when (k) { "date" -> "date"; "time" -> "time"; "passengers" -> "number"; else -> "text" })
                put("value", cur)
                // Bounds differ by key: passengers 1 to 19, date no earlier than today's ISO date,
                // other up to 500 characters, time none.
                when (k) {
                    "passengers" -> { put("min", 1); put("max", 19) }
                    "date" -> put("min", FakeDay.iso(0))
                    "other" -> put("max_chars", 500)
                }
            })
        }
    }

    /**
     * The first step is always done and the last always next; the middle is current only for st
     * "with_operator", otherwise next.
     */
    private fun operatorSteps(st: String, arr: JsonArrayBuilder) {
        arr.add(buildJsonObject { put("label", "Sent to us"); put("sub", "Today 10:12"); put("state", "done") })
        arr.add(buildJsonObject {
            put("label", "With the operator"); put("sub", "We will tell you as soon as they answer")
            put("state", if (st == "with_operator") "current" else "next")
        })
        arr.add(buildJsonObject {
            put("label", "Yes or no, and any price difference"); put("sub", JsonNull); put("state", "next")
        })
    }

    private fun withdrawButton(arr: JsonArrayBuilder) {
        // Style "secondary" separates this button from the primary actions.
        arr.add(buildJsonObject { put("key", "withdraw"); put("label", "Withdraw my request"); put("style", "secondary") })
    }

}
