/*
 * Builds the JSON replies of a fake trip server: fixed error texts, share-sheet labels, trip
 * listings and the response envelope around each result. The trip listing reads volatile counters
 * and a stage field, so what it reports depends on how far pricing has got when it is called.
 * Every reply goes through reply with an object holding "ok" and "result": ok sends 200, and the
 * refuse helpers send 422 with a result filled by a separate helper.
 */
package ai.rentafen.app

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Keeps the state of two test trips, and the helpers here turn that state into response bodies.
 */
class FakeRentafenServer : AutoCloseable {
    private val tripId = "TEST-TRIP-000001"

    /**
     * Counts the first trip's priced options and is used as an index into optionFixtures, so 2
     * points at the second fixture.
     */
    @Volatile
    private var optionCount = 0

    /**
     * Counts the second trip's priced options; any value above zero makes the listing report "1
     * new option" and the first fixture's id.
     */
    @Volatile
    private var secondOptionCount = 0

    /**
     * Holds the text that commitError puts under "error"; while it is null the field is written as
     * JSON null.
     */
    @Volatile
    private var chooseCommitError: String? = null

    /** The trip's priced options; each entry starts with its option id. */
    private val optionFixtures: List<List<Any>> =
        mutableListOf(
            listOf("apricot|f5-lead-jet", "EV Management", 209_000),
            listOf("windjammer|new-forest", "The Beacon Collective", 210_000),
        )

    private val newTripId = "TEST-TRIP-000002"

    /**
     * While this is null, the second trip is left out of the trip listing.
     */
    @Volatile
    private var secondTripStage: String? = null

    private fun JsonObjectBuilder.noPaperCopyError() {
        put(
            "error",
            "This operator takes signatures only through its own secure portal, so there is no paper copy to print.",
        )
    }

    private fun JsonObjectBuilder.publicKeyError() {
        put("error", "invalid: public_key must be a base64 P-256 SubjectPublicKeyInfo")
    }

    private fun JsonObjectBuilder.passportFileError() {
        put("error", "only a JPEG, PNG, WebP or PDF of the passport photo page can be accepted")
    }

    /** Leaves the array empty. */
    private fun JsonArrayBuilder.leaveEmpty() {
    }

    /**
     * Adds only the second element of each pair, in list order, and drops the keys.
     */
    private fun JsonArrayBuilder.addSeconds(pairs: List<Pair<*, JsonElement>>) {
        pairs.forEach { add(it.second) }
    }

    /** The latest priced option of the first trip, once more than one is priced. */
    private fun JsonArrayBuilder.addJustInOptionId() {
        // With one priced option nothing is added; with two, optionFixtures[1] gives
        // "windjammer|new-forest".
        if (optionCount > 1) {
            add(JsonPrimitive(optionFixtures[optionCount - 1][0] as String))
        }
    }

    private fun JsonArrayBuilder.addSecondTripJustInOptionId() {
        if (secondOptionCount > 0) {
            add(JsonPrimitive(optionFixtures[0][0] as String))
        }
    }

    /** Adds the first trip and, once the second trip has a stage, the second trip as well. */
    private fun JsonArrayBuilder.addTrips() {
        add(buildJsonObject {
            put("trip_id", tripId)
            put("options_version", optionsVersion())
            put("priced_count", optionCount)
            putJsonArray("just_in_option_ids") { addJustInOptionId() }
        })
        if (secondTripStage != null) {
            add(buildJsonObject {
                put("trip_id", newTripId)
                // The version text follows the count, so it changes from "v2-0" to "v2-1" when the
                // first option is priced.
                put("options_version", "v2-$secondOptionCount")
                put("priced_count", secondOptionCount)
                // The label changes from "New options" to "1 new option" when the first option is
                // priced.
                put("mark_label", if (secondOptionCount > 0) "1 new option" else "New options")
                putJsonArray("just_in_option_ids") { addSecondTripJustInOptionId() }
            })
        }
    }

    private fun JsonObjectBuilder.compareError() {
        put("error", "fewer than two firm options to compare on this trip")
    }

    private fun JsonObjectBuilder.compareCard(card: JsonObject) {
        put("kind", "compare")
        put("card", card)
    }

    private fun JsonObjectBuilder.shareSheet() {
        put("title", "Share this option")
        put(
            "body",
            "The page shows the aircraft, the route and the all-in price. The operator's name and the aircraft's registration are not shown.",
        )
        put("email_label", "Email addresses")
        put("email_hint", "Up to five, separated by commas")
        put("send_label", "Send email")
        put("copy_label", "Copy link")
        put("share_label", "Share link")
        put("copied", "Link copied")
        put("sent", "Sent")
        put("close_label", "Close")
    }

    /**
     * The message depends only on the size of the list: six addresses get the limit text, and five
     * or fewer get the bad-address text.
     */
    private fun JsonObjectBuilder.shareError(to: List<*>) {
        put(
            "error",
            if (to.size > 5) "You can share with up to five people at a time."
            else "One of those email addresses does not look right. Please check it.",
        )
    }

    private fun JsonObjectBuilder.confirmationExpiredError() {
        put("error", "This confirmation has expired. Open the option again to confirm it.")
    }

    private fun JsonObjectBuilder.commitError() {
        put("error", chooseCommitError)
    }

    private fun JsonArrayBuilder.addReasons(reasons: List<String>) {
        reasons.forEach { add(JsonPrimitive(it)) }
    }

    private fun JsonObjectBuilder.reasonsError(reasons: List<String>) {
        // The reasons ["Price", "Timing"] give "Pick one of the reasons: Price, Timing."
        put("error", "Pick one of the reasons: ${reasons.joinToString(", ")}.")
    }

    private fun JsonObjectBuilder.choiceWithTeamError() {
        put("error", "Your choice is with the team now. Ask us if you would like to change it.")
    }

    private fun JsonObjectBuilder.nothingToWithdrawError() {
        put("error", "There is no request to withdraw on this trip.")
    }

    private fun JsonObjectBuilder.cancellationRequestError() {
        put(
            "error",
            "Your agreement is already with you, so this is now a cancellation request. Ask the team to cancel from your trip screen.",
        )
    }

    /**
     * Wraps a successful result so that the body is {"ok": true, "result": r} with status 200.
     */
    private fun ok(ex: HttpExchange, r: JsonObject) {
        reply(ex, 200, buildJsonObject {
            put("ok", true)
            put("result", r)
        })
    }

    /**
     * The four refuse helpers share the 422 envelope with "ok" false and differ only in the helper
     * that fills "result".
     */
    private fun refuse(ex: HttpExchange, c: String, s: String) {
        reply(ex, 422, buildJsonObject {
            put("ok", false)
            putJsonObject("result") { refuseResult(c, s, this) }
        })
    }

    private fun refuseMessage(ex: HttpExchange, m: String) {
        reply(ex, 422, buildJsonObject {
            put("ok", false)
            putJsonObject("result") { refuseMessageResult(m, this) }
        })
    }

    private fun refuseCodeMessage(ex: HttpExchange, c: String, m: String) {
        reply(ex, 422, buildJsonObject {
            put("ok", false)
            putJsonObject("result") { refuseCodeMessageResult(c, m, this) }
        })
    }

    private fun refuseSignal(ex: HttpExchange, c: String, s: String) {
        reply(ex, 422, buildJsonObject {
            put("ok", false)
            putJsonObject("result") { refuseCodeSignalResult(c, s, this) }
        })
    }

    /** Answers successfully, saying the signature did not happen in the app and must not be claimed. */
    private fun refuseInApp(ex: HttpExchange, code: String, tell: String) {
        ok(ex, buildJsonObject {
            put("signed_in_app", false)
            put("reason", code)
            put("may_say_signed", false)
            put("tell_client", tell)
        })
    }
}
