/*
 * Builds the JSON fragments for a trip enquiry's screens: action buttons, the cancel panel, the
 * card shown once a cancel has been requested, and the withdraw section. Each builder writes fixed
 * labels into a kotlinx JsonObjectBuilder or JsonArrayBuilder that the caller supplies, and reads
 * the volatile state fields (cancelTerms, cancelRequested, cancelRequestedNote, enquiryWithdrawn)
 * at the moment it runs. The cancel panel nests a fee row and a terms sheet, and the withdraw
 * section nests a confirm sheet and a done card, so a single call yields a complete block.
 */
package ai.rentafen.app

import java.time.Instant
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class FakeRentafenServer(private val delayMillis: Long = 120L) : AutoCloseable {
    /**
     * The fee row gets these three fixed values whether or not cancelTerms holds a summary.
     */
    private val cancelFeeLabel = "Deposit"
    private val cancelFeeValue = "As set out in our terms"
    private val cancelTermsUrl = "https://www.northwind.example/terms#cancellations"

    // Summary of the cancellation terms from the user's agreement. Null when the agreement has no
    // cancellation-terms clause: the panel then points to the agreement instead of showing a summary.
    @Volatile
    private var cancelTerms: String? = null

    /**
     * Appends two entries in a fixed order: a primary "agree" entry, then a secondary "keep" entry
     * whose label is passed in unchanged. The agree label is picked by kind, so "date" gives
     * "Agree the new date". Any other kind, including an empty one, falls back to "Agree the
     * change".
     */
    private fun addAgreeAndKeepButtons(kind: String, keep: String, builder: JsonArrayBuilder) {
        builder.add(buildJsonObject {
            put("key", "agree")
            put(
                "label", when (kind) {
                    "time" -> "Agree the new time"; "date" -> "Agree the new date"; "passengers" -> "Agree the new number"; else -> "Agree the change"
                }
            )
            put("style", "primary")
        })
        builder.add(buildJsonObject { put("key", "keep"); put("label", keep); put("style", "secondary") })
    }

    /**
     * Appends a single secondary entry with the key "new_request".
     */
    private fun addRequestSomethingElse(builder: JsonArrayBuilder) {
        builder.add(buildJsonObject {
            put("key", "new_request")
            put("label", "Request something else")
            put("style", "secondary")
        })
    }

    private fun addNoButtons(builder: JsonArrayBuilder) {
        // Leaves the action list empty.
    }

    private fun addNoExtraButtons(builder: JsonArrayBuilder) {
        // Leaves the action list empty.
    }

    /**
     * Writes the same entry as addRequestSomethingElse: key "new_request", the same label and the
     * secondary style.
     */
    private fun addRequestSomethingElseAlone(builder: JsonArrayBuilder) {
        builder.add(buildJsonObject {
            put("key", "new_request")
            put("label", "Request something else")
            put("style", "secondary")
        })
    }

    // -- Cancel and withdraw ---------------------------------------------------------------------
    //
    // A cancel is only a request: nothing is cancelled until the team has confirmed it with the
    // user and the operator.

    @Volatile private var cancelRequested: Boolean = false
    /**
     * Null when the user added no note. The "note" key is then still written, with a JSON null
     * value.
     */
    @Volatile private var cancelRequestedNote: String? = null
    /**
     * Written out by addWithdrawFields as the "withdrawn" flag.
     */
    @Volatile private var enquiryWithdrawn: Boolean = false

    private fun addCancelPanelFields(jsonObject: JsonObjectBuilder) {
        // Reads the volatile field once into a local, so every field below reflects the same value
        // even if another thread changes cancelTerms mid-build. It also lets the null checks
        // smart-cast.
        val terms = cancelTerms
        jsonObject.put("title", "Cancel \u00b7 London Luton \u2192 Nice")
        jsonObject.put("heading", "Before you decide")
        jsonObject.put(
            "intro",
            if (terms != null) "These are the cancellation terms in your agreement with the operator. They decide what, if anything, is refundable."
            else "Your agreement with the operator sets out the cancellation terms. They decide what, if anything, is refundable."
        )
        // All four terms-related keys come from one null check. When terms are present,
        // terms_summary and source_line hold text and terms_missing_line is null. When terms are
        // absent, it is the reverse.
        jsonObject.put("terms_from_agreement", terms != null)
        jsonObject.put("terms_summary", terms)
        jsonObject.put(
            "terms_missing_line",
            if (terms == null) "Open the full agreement to read them before you decide." else null
        )
        jsonObject.putJsonObject("fee_row") { addFeeRowFields(this) }
        jsonObject.put("source_line", if (terms != null) "Shown from your agreement." else null)
        jsonObject.put("open_agreement_label", "Open the full agreement")
        jsonObject.put("request_label", "Ask the team to cancel")
        jsonObject.put("keep_label", "Keep my trip")
        // Turns false once cancelRequested is set, so the panel stops offering a second request.
        jsonObject.put("can_request", !cancelRequested)
        jsonObject.put("entry_lead", "Need to cancel?")
        jsonObject.put("entry_label", "See the cancellation terms")
        jsonObject.putJsonObject("sheet") { addTermsSheetFields(this) }
    }

    /**
     * State and text are fixed. Only the note varies, and it is copied from cancelRequestedNote.
     */
    private fun addCancelRequestedFields(jsonObject: JsonObjectBuilder) {
        jsonObject.put("state", "open")
        jsonObject.put("eyebrow", "Cancel requested")
        jsonObject.put("title", "The team has your request")
        jsonObject.put(
            "body",
            "The team will confirm the terms with the operator and reply in Messages. Your trip stays as it is until then."
        )
        // The time of day is always 14:12; only the day part comes from FakeDay.
        jsonObject.put("sent_label", "Sent ${FakeDay.dm(0)}, 14:12")
        jsonObject.put("note", cancelRequestedNote)
        jsonObject.put("withdraw_label", "Withdraw my request")
    }

    private fun addWithdrawFields(jsonObject: JsonObjectBuilder) {
        // The confirm sheet and the done card are both always included, whatever the flag says.
        // The withdrawn value is what tells them apart.
        jsonObject.put("withdrawn", enquiryWithdrawn)
        jsonObject.put("lead", "No longer need this trip?")
        jsonObject.put("link_label", "Withdraw this enquiry")
        jsonObject.putJsonObject("sheet") { addWithdrawSheetFields(this) }
        jsonObject.putJsonObject("done") { addWithdrawnDoneFields(this) }
    }

    private fun addFeeRowFields(jsonObject: JsonObjectBuilder) {
        jsonObject.put("label", cancelFeeLabel)
        jsonObject.put("value", cancelFeeValue)
        jsonObject.put("url", cancelTermsUrl)
    }

    private fun addTermsSheetFields(jsonObject: JsonObjectBuilder) {
        jsonObject.put("eyebrow", "Cancel request")
        jsonObject.put("headline", "Ask the team to cancel")
        jsonObject.put(
            "body",
            "This sends a request to the Northwind team. Nothing is cancelled until the team has confirmed it with you and the operator."
        )
        jsonObject.put("note_label", "Anything we should know? (optional)")
        jsonObject.put("note_placeholder", "Plans have changed")
        jsonObject.put("send_label", "Send request")
    }

    private fun addWithdrawSheetFields(jsonObject: JsonObjectBuilder) {
        jsonObject.put("eyebrow", "Withdraw enquiry")
        jsonObject.put("headline", "Stop looking for this trip?")
        jsonObject.put(
            "body",
            "There is no agreement yet, so there is nothing to pay or cancel. We will tell the operators you no longer need the flight."
        )
        jsonObject.put("confirm_label", "Withdraw enquiry")
        jsonObject.put("keep_label", "Keep looking")
    }

    private fun addWithdrawnDoneFields(jsonObject: JsonObjectBuilder) {
        jsonObject.put("eyebrow", "Closed")
        jsonObject.put("title", "Enquiry withdrawn")
        jsonObject.put(
            "body",
            "We will let the operators know. If plans change again, start a new trip any time and we will pick up where you left off."
        )
        jsonObject.put("action_label", "Plan a new trip")
    }

    // A one-time code issued to a device, with the count of wrong attempts against it.
    private class CodeRow(val device: String, val code: String, var wrong: Int = 0)

    /**
     * A question tied to an option. askedAt defaults to Instant.now().toString(), an ISO-8601 UTC
     * timestamp taken when the object is built. The state, answer and answeredAt fields are
     * volatile so updates show up across threads. answer and answeredAt stay null until they are
     * set.
     */
    class FakeQuestion(
        val optionId: String,
        val question: String,
        @Volatile var state: String,
        @Volatile var answer: String? = null,
        val askedAt: String = Instant.now().toString(),
        @Volatile var answeredAt: String? = null,
    )
}
