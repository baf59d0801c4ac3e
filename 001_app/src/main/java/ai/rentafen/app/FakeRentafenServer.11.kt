/*
 * Fakes a server's answers for a trip by reading volatile flags about the journey, a change
 * request and a refund, and turning them into JSON objects for the app to show. The refund tracker
 * reads only the two refund fields. Whether the trip can be cancelled or changed depends on the
 * landed, journey-stage and withdrawn flags, which are checked first. The change sheet then also
 * needs no hold and no open change request.
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class FakeRentafenServer : AutoCloseable {

    /**
     * Once true, this flag overrides any journey stage: cancelExit gives null and changeBooked
     * gives false.
     */
    @Volatile
    private var landed = false

    /**
     * A null stage is treated as "booked" by both cancelExit and changeBooked.
     */
    @Volatile
    private var journeyStage: String? = null

    @Volatile
    private var changeStatus: String? = null

    /**
     * Read only when changeStatus is "answered": null or true still blocks a new request, and only
     * false frees it.
     */
    @Volatile
    private var changeCan: Boolean? = null

    /**
     * While true, changeSheet returns null even for a booked trip with no open request.
     */
    @Volatile
    private var changeHold: Boolean = false

    @Volatile
    private var enquiryWithdrawn = false

    // Refund progress as "<method>_<phase>", e.g. "card_sent" or "btc_address"; null when there is nothing to track.
    @Volatile
    private var refundState: String? = null

    /**
     * Until this is true, fakeRefund returns null even when refundState is set.
     */
    @Volatile
    private var refundSigned = false

    // The refund tracker, shown only once a refund is under way and signed.
    internal fun fakeRefund(): JsonObject? {
        val st = refundState ?: return null
        if (!refundSigned) return null
        // "btc_address" splits into method "btc" and phase "address". A value with no underscore
        // gives the whole string for both parts.
        val method = st.substringBefore('_')
        val phase = st.substringAfter('_')
        val btc = method == "btc"
        val amount = if (btc) "£1,155.60" else "£1,284"
        val arrived = phase == "arrived"

        // Any method other than card or bank, including btc, gets the few-hours wording.
        val arrival = when (method) {
            "card" -> "usually arrives in 3–5 working days"
            "bank" -> "usually arrives in 1–2 working days"
            else -> "usually confirms within a few hours"
        }
        val sentTitle = when (method) {
            "card" -> "Refund sent to your card"
            "bank" -> "Refund sent to your bank account"
            else -> "Refund sent in Bitcoin"
        }

        val headline = if (arrived) "Refund complete · $amount" else "Your deposit is being refunded · $amount"
        // "received" and "pending" both map to "pending" and "address" maps to "pending_address".
        // Other phases pass through unchanged, so "sent" stays "sent".
        val status = when (phase) {
            "received" -> "pending"
            "address" -> "pending_address"
            "pending" -> "pending"
            else -> phase
        }

        val b = buildJsonObject {
            put("eyebrow", headline)
            put("tone", if (arrived) "done" else "progress")
            put("status", status)
            put("method", method)
            put("amount_text", amount)
            val steps = mutableListOf<JsonObject>()

            steps += fakeRefundStep("cancelled", "done", "Flight cancelled by the operator", FakeDay.dm(-1))

            // Only a Bitcoin refund needs an address from the traveller.
            if (btc) {
                steps += if (phase == "address") fakeRefundStep(
                    "address",
                    "current",
                    "Tell us where to send it",
                    "A Bitcoin address of yours; sent at the rate on the day",
                ) else fakeRefundStep("address", "done", "Tell us where to send it", "Address received")
            }

            steps += when (phase) {
                "address" -> fakeRefundStep("sent", "todo", "Sent", "")
                "arrived" -> fakeRefundStep("sent", "done", sentTitle, FakeDay.dm(0))
                "sent" -> fakeRefundStep("sent", "current", sentTitle, "Sent ${FakeDay.dm(0)} · $arrival")
                else -> fakeRefundStep(
                    "sent",
                    "current",
                    if (btc) "Sent" else "Refund to be sent",
                    "Being sent · $arrival once sent",
                )
            }

            steps += if (arrived) {
                fakeRefundStep(
                    "arrived",
                    "done",
                    "Arrived",
                    FakeDay.dm(0),
                )
            } else {
                fakeRefundStep(
                    "arrived",
                    "todo",
                    "Arrived",
                    if (btc) "We will tell you when it confirms" else "We will tell you when your bank confirms it",
                )
            }

            put("steps", JsonArray(steps))

            // Order matters here: an arrived refund gets the receipt button before the address
            // check. Only a phase of "address" asks for a Bitcoin address, and every other case
            // offers another flight.
            val button = when {
                arrived -> buildJsonObject {
                    put("label", "Save refund receipt (PDF)")
                    put("action", "open_url")
                    put("url", "https://www.refund-desk.example/canary")
                    put("kind", "secondary")
                }
                phase == "address" -> buildJsonObject {
                    put("label", "Add your Bitcoin address")
                    put("action", "add_btc_address")
                    put("kind", "primary")
                }
                else -> buildJsonObject {
                    put("label", "Find me another flight")
                    put("action", "find_another_flight")
                    put("kind", "secondary")
                }
            }
            put("button", button)

            put("marker", "RENTAFEN-DEPOSIT-REFUND-TRACKER-2026-11-22")
        }
        return b
    }

    // Before booking the trip can be withdrawn, after booking cancelled; nothing once landed or withdrawn.
    private fun cancelExit(): String? = if (enquiryWithdrawn) null else when (if (landed) "landed" else (journeyStage ?: "booked")) {
        "booked", "agreement", "pre_flight", "signed" -> "cancel"
        "chosen", "options", "enquiry", "searching" -> "withdraw"
        else -> null
    }

    /**
     * Uses the same four stages that cancelExit treats as cancellable.
     */
    private fun changeBooked(): Boolean = !landed && !enquiryWithdrawn && (
        journeyStage ?: "booked"
        ) in setOf("booked", "agreement", "pre_flight", "signed")

    // A request still with the team or operator, or one already approved, blocks a new one.
    private fun changeBlocksNew(): Boolean = changeStatus == "sent" || changeStatus == "with_operator" || (changeStatus == "answered" && changeCan != false)

    /**
     * Gives the current value for a change kind, and null for any kind it does not know.
     */
    private fun changeNow(kind: String): String? = when (kind) {
        "date" -> FakeDay.iso(FakeDay.DEP)
        "time" -> "09:30"
        "passengers" -> "4"
        else -> null
    }

    /**
     * Returns null when raw is acceptable, otherwise the message to show.
     */
    private fun changeValueError(kind: String, raw: String): String? {
        return when (kind) {
            "date" -> {
                // Only ISO-8601 text such as year-month-day parses; anything else becomes null and
                // gets the "please choose a date" message.
                val day = runCatching { java.time.LocalDate.parse(raw) }.getOrNull()
                when {
                    day == null -> "please choose a date"
                    // Today is compared in UTC and is allowed; only earlier days are rejected.
                    day < java.time.LocalDate.now(java.time.ZoneOffset.UTC) -> "please choose a date from today onwards"
                    else -> null
                }
            }

            "time" -> if (Regex("^([01]\\d|2[0-3]):[0-5]\\d$").matches(raw)) null else "please choose a time, for example 11:00"

            "passengers" -> {
                val n = raw.toIntOrNull()
                // "0", "20" and non-numbers all fail; "1" through "19" pass.
                if (n != null && n in 1..19) null else "please choose between 1 and 19 passengers"
            }

            else -> if (raw.isNotBlank()) null else "please say what you would like to change"
        }
    }

    /**
     * A date that parses is shown as short weekday, day and short month in English, and anything
     * else is shown as is. A passenger count of "1" takes the singular.
     */
    private fun changeShow(kind: String, v: String): String = when (kind) {
        "date" -> runCatching { java.time.LocalDate.parse(v).format(java.time.format.DateTimeFormatter.ofPattern("EEE d MMM", java.util.Locale.ENGLISH)) }.getOrDefault(v)
        "passengers" -> if (v == "1") "1 passenger" else "$v passengers"
        else -> v
    }

    private fun changeSheet(): JsonObject? {
        // Not for a booking that has not been made, and not while one is already with us.
        if (!changeBooked() || changeHold || changeBlocksNew()) return null
        return buildJsonObject {
            put("title", "Request a change")
            put(
                "body",
                "Tell us what you need. We ask the operator and come back with yes or no, and any " +
                    "price difference, before anything changes.",
            )
            // The kinds array is filled by changeSheetKinds, which is handed this server and the
            // array builder.
            putJsonArray("kinds") { changeSheetKinds(this@FakeRentafenServer, this) }
            put("default_kind", "time")
            put("note_label", "Anything to add")
            put("note_placeholder", "optional")
            // Tells the client the note limit; this code does not check note length itself.
            put("note_max_chars", 500)
            put("send_label", "Send to the team")
            put(
                "sent_line",
                "The team has your request. We will ask the operator and come back with yes or no, and " +
                    "any price difference. Your trip stays as it is until you agree.",
            )
        }
    }
}
