/*
 * Builds the JSON bodies for FakeRentafenServer's replies. Each helper writes keys into a
 * kotlinx.serialization builder it is handed, so sections nest through putJsonObject and
 * putJsonArray lambdas that pass `this` on. A few volatile fields hold the trip's changing state:
 * passport on file, stars, note and fee state. The builders read those fields while building, so
 * each reply reflects the last stored values. Error helpers put an error key, and two of them also
 * put saved false, so callers use the helpers for what they write rather than what they return.
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * A scripted stand-in for the Rentafen server, used by the demo.
 */
class FakeRentafenServer : AutoCloseable {

    /** The trip this server is, throughout. */
    private val tripId = "12481"

    /**
     * Volatile, so a write on one thread is seen by a reply built on another. While false, the
     * passport entry goes out with on_file false and no uploaded date.
     */
    @Volatile
    private var passportOnFile = false
    /**
     * Null until the flight is rated. While null, feedbackSection reports state rate and leaves
     * out the stars key.
     */
    @Volatile
    private var ratedStars: Int? = null
    /**
     * A non-null note switches the feedback form's state from open to sent.
     */
    @Volatile
    private var ratedNote: String? = null
    /**
     * Only "paid" and "due" add a fee document in documentsArray; null or any other value adds
     * none.
     */
    @Volatile
    private var feeState: String? = null

    private fun feedbackForm(b: JsonObjectBuilder) = b.apply {
        // Sent depends on the note alone, so a rating without a note still shows the form as open.
        put("state", if (ratedNote != null) "sent" else "open")
        put("intro", "Anything at all helps: the flight, the aircraft and crew, or what we could do better.")
        put("placeholder", "Tell us about your flight")
        putJsonArray("topics") { topicsArray(this) }
        put("send_label", "Send to the team")
        put("need_stars", "Choose your stars first, then send your note.")
        put("sent", "Thank you. Your note is with the team.")
        put("chat_label", "Chat to the team")
    }

    /**
     * Stars and note are tracked separately. The outer state follows ratedStars while the nested
     * form follows ratedNote, so stars 4 with no note gives rated outside and open inside.
     */
    private fun feedbackSection(b: JsonObjectBuilder) = b.apply {
        put("state", if (ratedStars != null) "rated" else "rate")
        // Stars are sent only once the flight has been rated.
        ratedStars?.let { put("stars", it) }
        put("question", "How was your flight?")
        put("hint", "A tap is enough; a line helps us more.")
        put("thanks", "Thank you. That reaches the team.")
        put("line_label", "Tell the team more")
        put("line_prompt", "I would like to tell the team more about my flight.")
        put("max_comment_chars", 500)
        put("heading", "Thank you for flying with Rentafen")
        putJsonObject("feedback") { feedbackForm(this) }
    }

    private fun returnPlanSection(b: JsonObjectBuilder) {
        b.put("label", "Plan the return: Nice → London Luton")
        b.put("prompt", "I would like to plan a return from Nice to London Luton.")
        b.put("empty_legs_label", "Tell me about empty legs")
        b.put("empty_legs_prompt", "Tell me about empty legs from Nice to London Luton.")
    }

    private fun receiptSection(b: JsonObjectBuilder) {
        b.put("title", "Deposit receipt")
        b.put("state", "paid")
        b.put("label", "Paid ${FakeDay.dm(0)} · VIL-000048")
        b.put("open_url", "$base/__fake/receipt")
    }

    private fun agreementSection(b: JsonObjectBuilder) {
        b.put("title", "Charter agreement")
        b.put("label", "Signed by you and the operator")
    }

    private fun deletionSection(b: JsonObjectBuilder) {
        // Passport copies are deleted 30 days after departure.
        b.put("state", "scheduled")
        // The date and the sentence both use FakeDay.DEP + 30, so they name the same day; change
        // both together.
        b.put("delete_on", FakeDay.iso(FakeDay.DEP + 30))
        b.put(
            "text",
            "We delete the passport copies for this trip once 30 days have passed since your flight, on " +
                "${FakeDay.dm(FakeDay.DEP + 30)}.",
        )
    }

    private fun noRefundError(b: JsonObjectBuilder) =
        b.put("error", "there is no refund waiting for a Bitcoin address on this trip")

    private fun badAddressError(b: JsonObjectBuilder) =
        b.put("error", "that does not look like a Bitcoin address we can send to: please check it and try again")

    private fun noAgreementToCancelError(b: JsonObjectBuilder) =
        b.put("error", "there is no agreement yet, so there is nothing to cancel: withdraw the enquiry instead")

    private fun notBookedError(b: JsonObjectBuilder) =
        b.put("error", "this trip is not booked yet: change it from Edit trip")

    /**
     * Puts a message supplied by the caller under the same error key that the fixed-message
     * helpers use.
     */
    private fun errorMessage(err: String, b: JsonObjectBuilder) = b.put("error", err)

    private fun noAnswerToAgreeError(b: JsonObjectBuilder) =
        b.put("error", "there is no operator answer to agree to on this trip")

    private fun hasAgreementError(b: JsonObjectBuilder) =
        b.put("error", "this trip has an agreement: ask the team to cancel instead, so the terms are checked first")

    private fun notLandedError(b: JsonObjectBuilder) =
        b.put("error", "a flight can be rated once it has landed")

    private fun starsRangeError(b: JsonObjectBuilder) =
        b.put("error", "stars must be a whole number from 1 to 5")

    private fun textRequiredError(b: JsonObjectBuilder) =
        b.put("error", "invalid: text is required (up to 4000 characters)")

    /**
     * Adds nothing, so the documents array of a trip with money hidden goes out as [].
     */
    private fun noDocumentsArray(b: JsonArrayBuilder) {}

    private fun emptyChecklistArray(b: JsonArrayBuilder) {}

    /**
     * Documents go out in a fixed order: the agreement first, then at most one fee document, then
     * the lead traveller's passport entry.
     */
    private fun documentsArray(b: JsonArrayBuilder) = b.apply {
        add(buildJsonObject {
            put("kind", "agreement")
            put("status", "ready for you to sign")
            put("available", true)
        })
        // A fee document is listed only once the fee is due or paid.
        when (feeState) {
            "paid" -> add(buildJsonObject {
                put("kind", "brokerage_fee_receipt")
                put("status", "paid")
                put("available", true)
                put("paid_on", FakeDay.dm(0))
                put("invoice_number", "VJ-2611-048")
            })
            "due" -> add(buildJsonObject {
                put("kind", "brokerage_fee_invoice")
                put("status", "due")
                put("available", true)
            })
            else -> Unit
        }
        add(buildJsonObject {
            put("kind", "passport_lead_traveller")
            put("on_file", passportOnFile)
            // The upload date is sent only when a passport is on file.
            if (passportOnFile) put("uploaded", FakeDay.iso(-6))
        })
    }

    /** One trip entry with money hidden and empty documents and checklist. */
    private fun tripWithoutMoney(b: JsonArrayBuilder) = b.addJsonObject {
        put("trip_id", tripId)
        putJsonArray("documents") { noDocumentsArray(this) }
        putJsonArray("checklist") { emptyChecklistArray(this) }
        put("money_visible", false)
    }

    /**
     * Unlike tripWithoutMoney, documents and checklist are built from the current state, so this
     * entry changes when the volatile fields change.
     */
    private fun tripWithMoney(b: JsonArrayBuilder) = b.addJsonObject {
        put("trip_id", tripId)
        put("money_visible", true)
        putJsonArray("documents") { documentsArray(this) }
        put("checklist", checklistJson())
    }

    private fun passportsNeverShownError(b: JsonObjectBuilder) = b
        .put("error", "passports are never shown again once stored; the team can confirm what is on file")

    private fun noDocumentError(b: JsonObjectBuilder) = b
        .put("error", "no document of that kind; we can send it")

    private fun travellersArray(b: JsonArrayBuilder) {
        // Adds four travellers, indices 0 through 3, each one built by travellerJson.
        for (i in 0 until 4) b.add(travellerJson(i))
    }

    /**
     * Index 0 is the same index as the first traveller that travellersArray adds.
     */
    private fun firstTravellerJson(b: JsonObjectBuilder) {
        b.put("traveller_index", 0)
        b.put("full_name", "Charlotte Hale")
    }

    /**
     * Pairs the error with saved false, as problemsError does, so the reply states that nothing
     * was stored.
     */
    private fun indexOutOfPartyError(b: JsonObjectBuilder) {
        b.put("error", "traveller_index is outside this trip's party")
        b.put("saved", false)
    }

    /**
     * Each name in bad becomes one entry with problem "not valid". An empty list gives an empty
     * problems array, and a duplicate name is listed twice.
     */
    private fun problemsArray(bad: List<String>, b: JsonArrayBuilder) {
        for (f in bad) b.addJsonObject {
            put("field", f)
            put("problem", "not valid")
        }
    }

    /** Lists each rejected field by name, without the submitted value. */
    private fun problemsError(bad: List<String>, b: JsonObjectBuilder) {
        b.put("error", "some details need another look")
        b.put("saved", false)
        b.putJsonArray("problems") { problemsArray(bad, this) }
    }

    private fun whenError(b: JsonObjectBuilder) =
        b.put("error", "when must be today, yesterday or earlier")

    /**
     * Unlike the other error helpers, this message starts with a capital letter and ends with a
     * full stop.
     */
    private fun notWaitingError(b: JsonObjectBuilder) = b.put(
        "error",
        "This agreement is not waiting to be signed on the operator's portal right now.",
    )
}
