/*
 * Builds the JSON that a fake Rentafen server returns: a status line describing who a trip is
 * waiting on, and one object per aircraft option. The builders read the volatile fields at call
 * time, so a caller can change passportOnFile, secureState, secureHold or optionCount between
 * calls and the next projection reflects it. Each option arrives as a positional row (a
 * List<Any?>), and optionJson, detailFacts and stopsText all read it by index. fakeStatusLine and
 * fakeNextAction both key off the same trip state strings as FAKE_NEXT_STEP.
 */
package ai.rentafen.app

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

@Suppress("SpellCheckingInspection", "RedundantSuppression")
class FakeRentafenServer : AutoCloseable {

    /** Whether passports for everyone flying are on file. */
    @Volatile
    var passportOnFile: Boolean = false

    /** How many options the fake offers. */
    @Volatile
    var optionCount: Int = 2

    /** Hours the option prices are held for, counted from now. */
    @Volatile
    var statusHoldHours: Long = 72

    // ── projection helpers ──────────────────────────────────────────────

    // Per trip state: headline, detail and the action tag (or null).
    private val FAKE_NEXT_STEP: Map<String, Triple<String, String, String?>> = mapOf(
        "enquiry" to Triple(
            "We are hearing back from operators and building you options.",
            "We will line up your first options the moment they reply. Nothing further is needed from you.",
            null),
        "searching" to Triple(
            "We are hearing back from operators and building you options.",
            "We will line up your first options the moment they reply. Nothing further is needed from you.",
            null),
        "options" to Triple(
            "Choose the aircraft you want us to hold for you.",
            "Take a look and pick one. We hold prices for 72 hours.",
            "choose"),
        "chosen" to Triple(
            "Robin is securing your aircraft with the operator.",
            "No action needed. We will let you know as soon as it is confirmed.",
            null),
        "fee" to Triple(
            "Pay the deposit to confirm the booking.",
            "There is a 48-hour window. If we cannot finish the agreement inside it, " +
                "the deposit comes straight back.",
            "pay_fee"),
        "agreement" to Triple(
            "Read your agreement and add your copy.",
            "It holds the details of your flight. It is quick, and we are here if anything is unclear.",
            "sign"),
        "signed" to Triple(
            "Pay the operator to confirm your booking.",
            "There is a short window for this. We have shared the payment details with you, and we " +
                "will let you know the moment the booking is confirmed.",
            null),
        "booked" to Triple(
            "Nothing for you to do.",
            "Rentafen have you booked. We will message you here when your flight brief is ready, " +
                "around two days before your flight.",
            null),
        "pre_flight" to Triple(
            "Nothing left for you to do.",
            "You are all set. We will send your flight brief a couple of days before you travel.",
            null),
        "in_flight" to Triple(
            "Enjoy your flight.",
            "Message us here if anything comes up. If you would like, tell us how it went back on the ground.",
            null),
        "landed" to Triple(
            "Tell us how it went.",
            "A sentence is enough. It lets us look after you better next time.",
            null),
        "closed" to Triple(
            "This trip is closed. Nothing is needed from you.",
            "Tell us below if something still needs our attention.",
            null),
    )

    // The reason shown on the recommended (first) option.
    private val FAKE_PICK_REASON =
        "Born the quietest of the five — fewest takeoffs by a margin, ACAS II, " +
        "and light at the money that's left."

    // Range in nautical miles and cruise speed in knots, keyed by aircraft type.
    private val FAKE_MODEL_FIGURES: Map<Any, Pair<Int, Int>> = mapOf(
        "PC-24" to Pair(2_000, 410),
        "CE-525" to Pair(1_070, 405),
        "HA-420" to Pair(2_040, 434),
    )

    // Whether each aircraft type flies without a fuel stop. A missing type
    // means no claim is made.
    private val FAKE_NON_STOP: Map<Any, Boolean> = mapOf(
        "PC-24" to false,
        "CE-525" to false,
        "HA-420" to true,
    )

    /**
     * Produces the status line for trip state s, combining the state with passportOnFile,
     * secureState, secureHold and statusHoldHours.
     */
    private fun fakeStatusLine(s: String): JsonObject {
        // Each state maps to who is waiting and the text. "agreement" depends on secureState, and
        // "booked" and "pre_flight" depend on passportOnFile; any state not listed falls through
        // to the closed text.
        val (waitingOn, text) = when (s) {
            "enquiry", "searching" ->
                "operators" to "We are waiting on operators for prices"

            "options" ->
                "you" to "Waiting on you to choose an aircraft"

            "chosen" ->
                "operator" to "Waiting on the operator to confirm the aircraft, crew and price"

            "fee" ->
                "you" to "Waiting on you for your deposit"

            "agreement" -> when (secureState) {
                "being_checked" ->
                    "us" to "We are checking your copy with the operator"

                else ->
                    "you" to "Waiting on you to read your agreement and add your copy"
            }

            "signed" ->
                "you" to "Waiting on you to pay the operator"

            "booked" -> if (passportOnFile) {
                "nobody" to "Nothing is needed from you now. Your flight brief arrives the day before"
            } else {
                "you" to "Waiting on you for passports for everyone flying"
            }

            "pre_flight" -> if (passportOnFile) {
                "nobody" to "Nothing is needed from you now"
            } else {
                "you" to "Waiting on you for passports for everyone flying"
            }

            "in_flight" ->
                "nobody" to "Nothing is needed from you. Enjoy your flight"

            "landed" ->
                "nobody" to "Nothing is needed from you. We would love to hear how it went"

            else ->
                "nobody" to "This trip is closed"
        }

        // A time is held only for "options", or for "fee" when secureHold is set. For "fee"
        // without secureHold, until is still computed but never written out.
        val feeHold = s == "fee" && secureHold
        val holdsTime = s == "options" || feeHold
        // The fee hold is a fixed 18:00 UTC on the date FakeDay.iso(2) gives. Otherwise it is now
        // plus statusHoldHours, e.g. 72 h adds 259200 s, cut to whole minutes.
        val until = if (feeHold) {
            Instant.parse("${FakeDay.iso(2)}T18:00:00Z")
        } else {
            Instant.ofEpochMilli(System.currentTimeMillis())
                .plusSeconds(statusHoldHours * 3600)
                .truncatedTo(java.time.temporal.ChronoUnit.MINUTES)
        }
        // Only "options" uses the formatted London-time label; the fee hold text is built from
        // FakeDay.dowShort(2) and a literal 18:00.
        val untilText = if (holdsTime) {
            // Pattern yields a short weekday, day, short month and 24-hour time, in UK English.
            val label = DateTimeFormatter.ofPattern("EEE d MMM, HH:mm", Locale.UK)
                .withZone(ZoneId.of("Europe/London")).format(until)
            if (s == "options") "Prices held until $label"
            else "Held for you until ${FakeDay.dowShort(2)}, 18:00"
        } else null

        return buildJsonObject {
            put("waiting_on", waitingOn)
            // Capitalises only the first letter, e.g. "operators" becomes "Operators" and "us"
            // becomes "Us".
            put("who", waitingOn.replaceFirstChar { it.uppercase() })
            put("text", text)
            // until is emitted as an ISO-8601 UTC instant, or JSON null when no time is held.
            put("until", if (holdsTime) until.toString() else null)
            put("until_text", untilText)
            // Null when nothing is held.
            if (holdsTime) {
                putJsonObject("countdown") {
                    put("kind", "until")
                    put("ends_at", until.toString())
                    // A single warning point four hours before the end, e.g. ends_at 18:00Z gives
                    // near 14:00Z.
                    putJsonArray("near") { add(until.minusSeconds(4 * 3600).toString()) }
                }
            } else {
                // The key is kept with an explicit JSON null rather than left out, unlike
                // cabin_refurbished in optionJson.
                put("countdown", JsonNull)
            }
            // "options" and the fee hold get different expiry notes; every other state gets null.
            put(
                "at_expiry",
                if (s == "options") "After that we ask the operators to reconfirm the prices. Nothing is lost."
                else if (holdsTime) "If it passes before you have finished, we ask the operator whether the aircraft is still free."
                else null,
            )
            // Only while waiting on operators for the first options.
            put(
                "typical",
                if (s == "enquiry" || s == "searching")
                    "First options usually arrive within 4 hours."
                else null,
            )
            // The same fixed marker string is written for every state.
            put("marker", "RENTAFEN-STATUS-LINE-2026-11-21")
        }
    }

    // State of the deposit, or null.
    @Volatile
    private var feeState: String? = null

    /** State of securing the booking, or null. */
    @Volatile var secureState: String? = null
    /** Whether the deposit step is held until 18:00 two days out. */
    @Volatile var secureHold: Boolean = false

    /** Whether money is shown for the given trip state. */
    private fun fakeMoneyVisible(js: String?): Boolean = when (js) {
        "enquiry", "searching", "options" -> false
        "chosen" -> feeState != null || secureState != null
        else -> true
    }

    /** The action the status line asks for, or null when there is none
     *  (also while the agreement copy is being checked). */
    private fun fakeNextAction(s: String): String? {
        // While the copy is being checked, no action is offered, even though FAKE_NEXT_STEP tags
        // "agreement" with "sign".
        if (s == "agreement" && secureState == "being_checked") return null
        // An unknown state finds no entry and gives a null tag, which then fails the set check
        // below.
        val tag = FAKE_NEXT_STEP[s]?.third
        // Only these three tags are passed through.
        if (tag in setOf("choose", "pay_fee", "sign")) return tag
        // Asks for passports from "signed" onwards until passportOnFile is set, e.g. "booked" with
        // no passports gives "passports".
        return if (s in setOf("signed", "booked", "pre_flight") && !passportOnFile)
            "passports" else null
    }
    /**
     * Reads row indices 6 (seats), 11 (cabin height), 12 (luggage) and 2 (type). listOfNotNull
     * drops Range, Cruise speed and Route when the type is not in the maps, leaving three facts.
     * E.g. "CE-525" adds "1,070 nm", "405 kts" and "One fuel stop", and a height of 1.5 shows as
     * "1.50 m".
     */
    private fun detailFacts(f: List<Any?>): List<Pair<String, String>> = listOfNotNull(
        "Seats" to f[6].toString(),
        "Cabin height" to "%.2f m".format(f[11] as Double),
        "Luggage" to "%.1f m\u00B3".format(f[12] as Double),
        FAKE_MODEL_FIGURES[f[2]]?.let { "Range" to "%,d nm".format(Locale.UK, it.first) },
        FAKE_MODEL_FIGURES[f[2]]?.let { "Cruise speed" to "${it.second} kts" },
        stopsText(f)?.let { "Route" to it },
    )

    /** "Non-stop" or "One fuel stop"; null when no claim is made for the type. */
    private fun stopsText(f: List<Any?>): String? {
        // The Elvis return makes a type missing from FAKE_NON_STOP give null rather than a claim
        // either way.
        val nonStop = FAKE_NON_STOP[f[2]] ?: return null
        return if (nonStop) "Non-stop" else "One fuel stop"
    }

    /**
     * Row layout: 0 id, 1 label, 2 type, 3 category, 4 year, 5 refurbished year or null, 6 seats,
     * 7 price, 8 held label, 9 held status, 10 flight minutes, 11 cabin height, 12 baggage. i is
     * the zero-based position. A row whose value has the wrong type throws ClassCastException at
     * the cast.
     */
    private fun optionJson(f: List<Any?>, i: Int): JsonObject = buildJsonObject {
        put("v", 2)
        put("option_id", f[0] as String)
        // ordinal is one-based, so the first option (i = 0) shows as 1.
        put("ordinal", i + 1)
        put("label", f[1] as String)
        put("aircraft_type", f[2] as String)
        put("category", f[3] as String)
        put("year", f[4] as Int)
        // Only when known.
        (f[5] as String?)?.let { put("cabin_refurbished", it) }
        put("seats", f[6] as Int)
        // The whole-pound price is written as a number with a fraction, e.g. 18500 becomes
        // 18500.0.
        put("price", (f[7] as Int).toDouble())
        put("currency", "GBP")
        put("price_kind", "all_in")
        put("held_label", f[8] as String)
        put("held_status", f[9] as String)
        put("flight_time_min", f[10] as Int)
        put("cabin_height_m", f[11] as Double)
        put("baggage_m3", f[12] as Double)
        // The four arrays are filled by helpers that append straight into the builder passed as
        // this@putJsonArray.
        putJsonArray("legs") { optionJsonLegs(f, this@putJsonArray) }
        putJsonArray("included") { optionJsonIncluded(f, this@putJsonArray) }
        putJsonArray("not_included") { optionJsonNotIncluded(this@putJsonArray) }
        putJsonArray("notes") { optionJsonNotes(this@putJsonArray) }
        put("cancellation_summary", "Set out in your agreement before you sign")
        put("safety_badge", JsonNull)
        // non_stop appears only for types listed in FAKE_NON_STOP, matching the Route fact in
        // detail_facts.
        FAKE_NON_STOP[f[2]]?.let { put("non_stop", it) }
        putJsonArray("detail_facts") {
            detailFacts(f).forEach { (label, value) ->
                add(buildJsonObject { put("label", label); put("value", value) })
            }
        }
        // Every option built here is marked shortlisted.
        put("shortlisted", true)
        // The first option is the recommended one.
        put("recommended", i == 0)
        // recommended_reason is present only on the first option; the others lack the key.
        if (i == 0) put("recommended_reason", FAKE_PICK_REASON)
        // The last option, when there is more than one, is marked as just arrived.
        put("arrived_at",
            if (i == optionCount - 1 && i > 0) java.time.Instant.now().toString()
            else FakeDay.iso(-2) + "T09:00:00Z")
        // Uses the same test as arrived_at, so just_in is true exactly when arrived_at is the
        // current time.
        put("just_in", i == optionCount - 1 && i > 0)
    }

}
