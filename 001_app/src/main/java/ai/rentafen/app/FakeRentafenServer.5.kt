package ai.rentafen.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class FakeRentafenServer : AutoCloseable {
    /** The fixture trip this fake serves as booked. */
    private val tripId = "trip-2026-0142"

    @Volatile
    private var passportOnFile = false

    @Volatile
    private var landed = false

    @Volatile
    private var journeyStage: String? = null

    @Volatile
    private var passengersOpen = false

    private fun checklistJson(): JsonArray {
        // Landing overrides any journey stage, and a null stage reads as "booked".
        val stage = if (landed) "landed" else (journeyStage ?: "booked")

        val items = buildJsonArray {
            fun row(
                key: String,
                title: String,
                state: String,
                detail: String,
                holder: String? = null,
                action: String? = null,
                actionLabel: String? = null,
            ): Boolean = add(buildJsonObject {
                put("key", key)
                put("title", title)
                put("state", state)
                put("detail", detail)
                // A null String here is written as JSON null, so every row carries all seven keys.
                put("holder", holder)
                put("action", action)
                put("action_label", actionLabel)
            })

            if (passportOnFile) {
                row("passport", "Your passport", "done", "On file, number hidden")
            } else if (stage == "in_flight") {
                // No scan is asked for once the trip is in the air.
                row(
                    "passport", "Your passport", "done",
                    "Nothing more to add while you fly",
                )
            } else {
                // Reached only when no passport is on file and the trip is not in flight. On a
                // landed or closed trip this row is later rewritten as done.
                row(
                    "passport", "Your passport", "todo", "Scan the photo page",
                    action = "scan:passport", actionLabel = "Scan",
                )
            }

            // Counts the travellers whose record reports `complete` as true.
            val done = (1..3).count { idx ->
                travellerJson(idx)["complete"]?.toString() == "true"
            }
            // Matches the three travellers counted above. Any fewer leaves the row open, and
            // passengersOpen decides whether the client can add them or must wait.
            if (done == 3) {
                row("travellers", "Other travellers", "done", "All 3 added")
            } else if (passengersOpen) {
                row(
                    "travellers", "Other travellers", "todo", "$done of 3 added",
                    action = "open:travellers", actionLabel = "Add",
                )
            } else {
                row(
                    "travellers", "Other travellers", "waiting", "$done of 3 added",
                    holder = "Rentafen",
                )
            }

            // A stage missing from JOURNEY_STAGES gives -1 here, so every "from this stage on"
            // test below fails for it.
            val at = JOURNEY_STAGES.indexOf(stage)
            // Without an override in feeState the journey stage decides: at
            // `fee` the deposit is due, from `agreement` on (until closed) it
            // reads as paid.
            val signedStage = at >= JOURNEY_STAGES.indexOf("signed") && stage != "closed"
            // A non-null feeState always wins over the stage. With neither an override nor a
            // matching stage, no deposit row is added.
            when (feeState ?: when {
                stage == "fee" -> "due"
                at >= JOURNEY_STAGES.indexOf("agreement") &&
                    stage != "closed" -> "paid"
                else -> null
            }) {
                "due" -> row(
                    "brokerage_fee", "Deposit", "todo",
                    "Part of your quote, releases the agreement",
                    action = "agent:payment", actionLabel = "Pay",
                )
                "paid" -> row(
                    "brokerage_fee", "Deposit", "done",
                    "Received, thank you", action = "open:fee",
                )
                else -> Unit // no fee leg on this trip at this stage
            }

            // From the `signed` stage on the contract is with the operator,
            // unless a signed copy is still awaited (`ready`) or being checked.
            val agreement = agreementState
            // Branch order matters. The signed-stage row is taken first unless the override says a
            // copy is awaited or being checked, so those two states can reopen the contract after
            // signing.
            when {
                signedStage && agreement != "ready" && agreement != "being_checked" ->
                    row(
                        "agreement", "Charter contract", "done",
                        "Signed and with the operator",
                        action = "link:agreement",
                    )
                agreement == "being_checked" ->
                    // Nothing for the client to do while Rentafen checks the copy.
                    row(
                        "agreement", "Charter contract", "waiting",
                        "Checking your signed copy", holder = "Rentafen",
                    )
                // An override of null at the agreement stage still asks the client to sign.
                agreement == "ready" || (agreement == null && stage == "agreement") ->
                    row(
                        "agreement", "Charter contract", "todo",
                        "Ready to read and sign",
                        action = "link:agreement", actionLabel = "Open",
                    )
                else -> {
                    // Only the chosen and fee stages read as "Being prepared". Every other stage
                    // that reaches this branch reads as "Not started yet".
                    val preparing = stage in setOf("chosen", "fee")
                    row(
                        "agreement", "Charter contract", "waiting",
                        if (preparing) "Being prepared" else "Not started yet",
                        holder = "Rentafen",
                    )
                }
            }

            // A closed trip falls back to "Ready once booked", and that row is then struck off by
            // the terminal rewrite below.
            if (at >= JOURNEY_STAGES.indexOf("booked") && stage != "closed") {
                row(
                    "flight_brief", "Flight brief", "done",
                    "Route and what to bring", action = "agent:flight_brief",
                )
            } else {
                row(
                    "flight_brief", "Flight brief", "waiting",
                    "Ready once booked", holder = "Rentafen",
                )
            }
        }

        // Any stage other than closed, landed or in_flight leaves `terminal` null, and the rows
        // are returned exactly as built above.
        val terminal = when (stage) {
            "closed" -> "Not needed, this trip is closed"
            "landed" -> "Nothing more needed, you have flown"
            "in_flight" -> "Nothing more to add while you fly"
            else -> null
        } ?: return items

        // On a closed, landed or in-flight trip every open row is struck off
        // as done with the terminal line; done rows and a due deposit keep
        // their state.
        return buildJsonArray {
            items.forEach { item ->
                val row = item as JsonObject
                val state = row["state"]?.jsonPrimitive?.content
                val key = row["key"]?.jsonPrimitive?.content
                if (state == "done" || (key == "brokerage_fee" && state == "todo")) {
                    add(row)
                } else {
                    add(buildJsonObject {
                        // Every row comes from row(), which always sets key and title, so these
                        // lookups hold.
                        put("key", row["key"]!!)
                        put("title", row["title"]!!)
                        put("state", "done")
                        put("detail", terminal)
                        // Explicit nulls keep the same seven keys that row() writes, so rewritten
                        // and untouched rows share one shape.
                        put("holder", JsonNull)
                        put("action", JsonNull)
                        put("action_label", JsonNull)
                    })
                }
            }
        }
    }

    val knownEmail = "traveller@mail.example"

    val newcomerEmail = "newcomer@mail.example"

    /** Sessions that have been told no trip exists. */
    private val noTripSessions =
        java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /** Sessions with an open enquiry. */
    private val enquiredSessions =
        java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /** Chips offered to a session without a trip. */
    @Volatile
    var fakeNoTripChips: List<String> = listOf(
        "Book a charter",
        "Help me book a charter",
        "How do I book a charter?",
        "Can you help me book a trip?",
    )

    /** The trip a new enquiry is given, before any options exist. */
    val newTripId = "trip-2026-0143"

    /** A session has no trip while it has been told so and has not enquired. */
    private fun hasNoTrip(t: String): Boolean =
        noTripSessions.contains(t) && !enquiredSessions.contains(t)

    /** Every new-trip request the server has answered, and how many of them
     *  carried a trip_id back. */
    @Volatile
    var newTripTurns = 0

    @Volatile
    var newTripTurnsWithTripId = 0

    /** Reads of the edit-sheet field list. */
    @Volatile
    var editSheetReads = 0

    /** The edit sheet for the booked trip or the new enquiry; null for any other id. */
    private fun editSheet(id: String): JsonObject? {
        val booked = id == tripId
        // Only the booked fixture trip and the new enquiry have an edit sheet.
        if (!booked && id != newTripId) {
            return null
        }
        // The lock reason appears only on the booked trip. Enquiry fields carry a null reason and
        // stay editable.
        val stageLock = if (booked) "Booked. Use Request a change." else null
        return buildJsonObject {
            put("trip_id", id)
            put("stage", if (booked) "booked" else "before_options")
            put("title", "Edit trip")
            put(
                "line",
                if (booked) {
                    "Your trip is booked. Use Request a change: we ask the operator and nothing changes until you agree."
                } else {
                    "Change anything below and rentafen will update your enquiry."
                },
            )
            put("change_label", "Change")
            // Always matches the per-field editable flags below, which are all true or all false
            // together.
            put("any_editable", !booked)
            putJsonArray("fields") {
                for ((key, label) in listOf("route" to "Route", "dates" to "Dates", "passengers" to "Passengers")) {
                    add(buildJsonObject {
                        put("key", key)
                        put("label", label)
                        put("editable", !booked)
                        put("locked_reason", stageLock)
                    })
                }
            }
            if (booked) {
                // A missing sheet or card is sent as explicit null, so a booked trip always
                // carries both keys.
                put("request_change", changeSheet() ?: JsonNull)
                put("change_request", changeCard() ?: JsonNull)
                put("request_change_label", "Request a change")
            }
        }
    }

    /** Push registrations received; the fake has one account. */
    val pushRegistrations = java.util.Collections.synchronizedList(mutableListOf<String>())

    @Volatile
    var pushToken: String? = null

    /** Chips the fake app endpoint sends. */
    @Volatile
    var fakeAppChips: List<String> = emptyList()

    val deskAgentEmail = "desk.agent@operator.example"

    @Volatile
    var desk: FakeDeskServer? = null

    // ---- Talk to someone now ----

    /** Whether a broker is free to take a call now. */
    @Volatile
    var callFree = false

    @Volatile
    var helpDeskOpen = true

    @Volatile
    var helpTravelDay = false

    @Volatile
    var helpPriority: Pair<String, String>? = null

    @Volatile
    var callState: String? = null
    @Volatile
    var callBookedAt: String? = null
    @Volatile
    var ringRef: String? = null
    @Volatile
    var ringDeclined = false

    /** The agent answered and the call is live. */
    @Volatile
    var ringJoined = false

    /** Number of calls started. */
    @Volatile
    var callStarts = 0

    /** Holds the next outbound call's answer off. */
    @Volatile
    var callAnswerHeld = false

    /** Broker slots offered for booking a call: time and label. */
    val callSlots = mutableListOf(
        "2026-11-17T15:30:00+00:00" to "today 15:30",
        "2026-11-17T16:00:00+00:00" to "today 16:00",
    )

    /** Overrides for the deposit and agreement rows of the checklist. */
    @Volatile
    private var feeState: String? = null
    @Volatile
    private var agreementState: String? = null

    private fun slotsJson(): JsonArray = buildJsonArray {
        callSlots.forEach { (at, l) ->
            add(buildJsonObject {
                put("at", at)
                put("label", l)
            })
        }
    }

    fun callOfferCard(): JsonObject = buildJsonObject {
        put("trip_id", tripId)
        put("offered_by", "rentafen")
        put("available", callFree)
        put("persona_first_name", "Sophie")
        put("eyebrow", if (callFree) "Sophie is free now" else "Book a call")
        put(
            "description",
            if (callFree) {
                "Talk it through with your Rentafen broker, here in the app."
            } else {
                "Every broker is busy just now. Pick a time and Sophie calls you here in the app."
            },
        )
        put("note", "Your phone number is not used, and calls are recorded so your trip notes are exact.")
        put("next_free", "Next free: today 15:30, today 16:00, today 16:30")
        put("slots", slotsJson())
        putJsonArray("actions") {
            // "Call now" is offered only while a broker is free. "Pick a time" is always offered.
            if (callFree) {
                add(buildJsonObject {
                    put("action", "call:now")
                    put("label", "Call now")
                })
            }
            add(buildJsonObject {
                put("action", "call:book")
                put("label", "Pick a time")
            })
        }
        put("strip_label", "in the app, recorded")
        put("marker", "RENTAFEN-APP-CLIENT-CALL-P2-2026-11-17")
    }
}
