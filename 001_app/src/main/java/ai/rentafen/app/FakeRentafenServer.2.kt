package ai.rentafen.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A local stand-in for the Rentafen backend that serves fixed test data over
 * HTTP on 127.0.0.1, plus /__fake/ endpoints that let a harness set its state.
 */
class FakeRentafenServer(port: Int) : AutoCloseable {
    /**
     * Bound to loopback only, so the server is unreachable from other hosts. A backlog of 0 makes
     * HttpServer use the system default.
     */
    private val srv = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    // Agent handoff sessions.
    private val handoffs = ConcurrentHashMap<String, Boolean>()

    // Server-owned chat sessions.
    private val sessions = ConcurrentHashMap<String, String>()
    /**
     * Fixed id, so tests can compare against it.
     */
    private val tripId = "dfc0f0ea-0000-4000-8000-00000000c0de"

    /** Recorded turns. */
    val turns: MutableList<JsonObject> = ArrayList()

    /** The transcript POST /api/v1/trip-nl/transcribe returns on a 200. */
    @Volatile var transcript = "Can we add a return on the twentieth?"
    @Volatile var transcribeStatus = 200
    /** Size of the last transcribe upload, or 0 when it held no WAV audio part. */
    @Volatile var transcribeWavBytes = 0
        private set
    /** How many times transcribe was called this server's lifetime. */
    @Volatile var transcribeCalls = 0
        private set
    /** Simulated transcribe latency in ms. */
    @Volatile var transcribeDelayMs = 0L

    /** Milliseconds every fake agent turn waits before answering. */
    @Volatile var turnDelayMs = 60L

    /** Ratings recorded against agent turns. */
    val ratings = Collections.synchronizedList(ArrayList<Triple<String, Int, String>>())

    @Volatile var askCommentAtOrBelow = 3
    @Volatile var ratingStatus = 200

    /** The broker message thread, seeded with three messages. */
    val messages = Collections.synchronizedList(
        mutableListOf(
            buildJsonObject {
                // Each timestamp is a FakeDay date plus a fixed UTC time, so the seeded thread
                // keeps its day offsets (-7, -7, -6) against the clock.
                put("id", "m1"); put("from", "broker"); put("name", "Alex")
                put("kind", "agent")
                put("text", "I've asked the operator for a child seat for Sophie. Confirmed.")
                put("at", FakeDay.iso(-7) + "T17:20:00Z")
            },
            buildJsonObject {
                put("id", "m2"); put("from", "rentafen"); put("kind", "flight_update")
                put("text", "Your flight brief will be in your wallet tomorrow at 09:30.")
                put("at", FakeDay.iso(-7) + "T18:02:00Z")
            },
            buildJsonObject {
                put("id", "m3"); put("from", "rentafen"); put("kind", "flight_update")
                put("text", "Crew and catering are arranged by the operator.")
                put("at", FakeDay.iso(-6) + "T08:06:00Z")
            },
        )
    )

    /** Hero-art source for the trip. */
    @Volatile var heroSource = "tail"
    /** Total /api/v1/trip-hero/{iata} fetches this server's lifetime. */
    @Volatile var destinationImageFetches = 0
        private set
    /** While set, the aircraft photo endpoint answers 404. */
    @Volatile var tailPhotoBroken = false

    // Whether the trip has landed; follows the stage set through /__fake/stage.
    @Volatile private var landed: Boolean = false
    /** Stars of the recorded rating. */
    @Volatile var ratedStars: Int? = null
        private set
    @Volatile var ratedNote: String? = null
        private set
    /** Topics picked with the recorded rating. */
    @Volatile var ratedTopics: List<String> = emptyList()
        private set

    // Booking-panel state: cancellation terms, change request and refund.
    @Volatile var cancelTerms: String? = "More than 14 days before departure: 10% of the flight price. 7 to 14 days: 50%. Less than 7 days: 100%."
    /**
     * The status must be one of these or null. /__fake/change accepts no other value.
     */
    @Volatile var changeStatus: String? = null      // sent | with_operator | answered | agreed | kept | withdrawn
    @Volatile var changeKind: String = "time"
    @Volatile var changeCurrent: String? = null
    @Volatile var changeRequested: String? = null
    @Volatile var changeNote: String? = null
    @Volatile var changeCan: Boolean? = null
    @Volatile var changeAnswer: String? = null
    @Volatile var changeDiff: Double? = null
    @Volatile var changeApplied: Boolean = false
    @Volatile var changeHold: Boolean = false
    @Volatile var refundState: String? = null
    @Volatile var refundSigned = true
    @Volatile var journeyStage: String? = null

    /** Options in the current comparison. */
    @Volatile var optionCount = 3

    /** Option count for the second trip. */
    @Volatile var secondOptionCount = 0

    /**
     * Private answer and choice state. The harness reaches it only through the /__fake/ endpoints.
     */
    @Volatile private var operatorAnswer: String? = "checking"
    @Volatile private var chooseRefusal: String? = null
    @Volatile private var chosenOptionId: String? = null
    @Volatile private var chosenState: String? = null

    /** Operator questions on the open comparison. */
    private val operatorQuestions = CopyOnWriteArrayList<FakeQuestion>()

    /** Lifetime count of options sheet opens. */
    @Volatile var sheetCalls = 0
        private set

    /** Lifetime counts of select and undo actions. */
    @Volatile var selectCalls = 0
        private set
    @Volatile var undoCalls = 0
        private set

    @Volatile var withdrawAllowed = true
    val declinedOptions: ConcurrentHashMap<String, String> = ConcurrentHashMap()
    /**
     * A LinkedHashMap keeps insertion order.
     */
    private val chooseTokens: MutableMap<String, String> = LinkedHashMap()
    @Volatile private var statusHoldHours = 26L

    /** Next step per journey stage: title, body and action. */
    private val FAKE_NEXT_STEP = mapOf(
        "enquiry" to Triple(
            "We have your request",
            "We check the route and ask operators for aircraft. Your options will appear here as they come in.",
            null,
        ),
        "searching" to Triple(
            "We are asking operators now",
            "We have asked operators who fly this route for prices on your aircraft size. As options come in we check them and send you a shortlist.",
            null,
        ),
        "options" to Triple("Your options are ready to view", "", "choose"),
        "chosen" to Triple(
            "We are checking the aircraft is free",
            "The operator is confirming the aircraft, crew and price for your date. Nothing is booked yet.",
            null,
        ),
        "fee" to Triple(
            "Your aircraft is confirmed",
            "Next is your deposit, part of the price we quoted, not an extra. Paying it releases your agreement to read and sign.",
            "pay_fee",
        ),
        "agreement" to Triple(
            "Your agreement is ready to read",
            "Read it in full and sign it, then add your signed copy here. We check it with the operator and confirm your booking.",
            "sign",
        ),
        "signed" to Triple(
            "Your agreement is in place",
            "Next, pay the operator as your agreement sets out. Once they confirm payment, your flight is booked.",
            null,
        ),
        "booked" to Triple(
            "Your flight is booked",
            "Next, add passports for everyone flying. Your flight brief, with where to meet and what to bring, arrives here the day before.",
            "passports",
        ),
        "pre_flight" to Triple(
            "Your flight brief is ready",
            "It has where to meet, when to arrive and what to bring. Message us here if anything changes.",
            "flight_brief",
        ),
        "in_flight" to Triple("Enjoy your flight", "We follow your flight and tell you here when you land. Message us any time.", null),
        "landed" to Triple("You have flown", "Tell us how it went. When you are ready, we can plan your return or your next trip.", "rate"),
        "closed" to Triple("This trip is closed", "Nothing more to do here. Message us whenever you would like to plan another trip.", "new_trip"),
    )

    /** Label for each next-step action. */
    private val FAKE_ACTION_LABEL = mapOf(
        "choose" to "Compare options",
        "pay_fee" to "Pay deposit",
        "sign" to "Read and sign",
        "passports" to "Add passports",
        "flight_brief" to "Open flight brief",
        "rate" to "Rate your trip",
        "new_trip" to "Plan another trip",
    )

    /** Journey stages that belong to the agreement flow. */
    private val AGREEMENT_STAGES = setOf("chosen", "fee", "agreement", "signed")

    /**
     * fee and agreement share one label, so both show as a single step.
     */
    private val JOURNEY_LABELS = mapOf(
        "enquiry" to "Enquiry received",
        "searching" to "Finding your options",
        "options" to "Options ready",
        "chosen" to "Checking availability",
        "fee" to "Secure your flight",
        "agreement" to "Secure your flight",
        "signed" to "Signed",
        "booked" to "Booked",
        "pre_flight" to "Flying tomorrow",
        "in_flight" to "In the air",
        "landed" to "Landed",
        "closed" to "Closed",
    )

    /** Reason given for the recommended option. */
    private val FAKE_PICK_REASON = "The one we recommended in your options email. It is £1,450 more than the Phenom 300E, but 5 minutes quicker, with a taller cabin."


    // Option fixtures: id, model, type, category, year built, year refurbished,
    // seats, price in GBP, price validity, hold status, three figures, and the
    // inclusions.
    private val optionFixtures = listOf(
        listOf(
            "0a7e0000-0000-4000-8000-00000000000a", "Citation XLS+", "Citation XLS+",
            "midsize_jet", 2019, "2022", 8, 18400,
            "Until 18:00, " + FakeDay.dowShort(2), "held", 125,
            1.73, 2.27, listOf("Cabin attendant", "Wi-Fi on board"),
        ),
        listOf(
            "0a7e0000-0000-4000-8000-00000000000b", "Phenom 300E", "Phenom 300E",
            "light_jet", 2021, null, 7, 16950,
            "Until 12:00, " + FakeDay.dowShort(3), "held", 130,
            1.50, 2.38, listOf("Wi-Fi on board"),
        ),
        listOf(
            "0a7e0000-0000-4000-8000-00000000000c", "Citation Latitude", "Citation Latitude",
            "midsize_jet", 2017, null, 9, 19800,
            "Until 18:00, " + FakeDay.dowShort(2), "held", 120,
            1.83, 3.06, listOf("Cabin attendant", "Wi-Fi on board", "Catering available"),
        ),
        listOf(
            "0a7e0000-0000-4000-8000-00000000000d", "Learjet 75", "Learjet 75",
            "light_jet", 2015, "2021", 7, 17600,
            "Price to be reconfirmed", "lapsed", 135,
            1.50, 1.83, listOf("Wi-Fi on board"),
        ),
        listOf(
            "0a7e0000-0000-4000-8000-00000000000e", "Challenger 350", "Challenger 350",
            "super_midsize_jet", 2020, null, 9, 24900,
            "Until 18:00, " + FakeDay.dowShort(2), "held", 115,
            1.85, 3.00, listOf("Cabin attendant", "Wi-Fi on board", "Catering available"),
        ),
    )

    /** Two figures per model; null where the figure is unknown. */
    private val FAKE_MODEL_FIGURES = mapOf(
        "Citation XLS+" to (2100 to 441),
        "Phenom 300E" to (2010 to 453),
        "Citation Latitude" to (2700 to null),
        "Learjet 75" to (2040 to 465),
        "Challenger 350" to (3200 to 470),
    )

    /** Whether each model flies non-stop; null when unknown. */
    private val FAKE_NON_STOP = mapOf(
        "Citation XLS+" to true, "Phenom 300E" to true, "Citation Latitude" to null,
        "Learjet 75" to false, "Challenger 350" to true,
    )
    @Volatile var passengersOpen = true

    /** Traveller ids with a document scan. */
    val travellerScans: MutableSet<Int> = Collections.synchronizedSet(mutableSetOf(1))
    /** Saved traveller details, keyed by pax id. */
    val savedDetails: MutableMap<Int, Map<String, String>> = ConcurrentHashMap()
    /** The fields each save named, in order. */
    val saveCalls: MutableList<Set<String>> = java.util.Collections.synchronizedList(mutableListOf())

    /** The app's current push token, or null before it registers one. */
    @Volatile var pushToken: String? = null
    /** Tokens the app has registered, in order. */
    val pushRegistrations = java.util.Collections.synchronizedList(mutableListOf<String>())
    /** One-trip chips for the rollout answer; padded, blank and over-long
     *  entries are there on purpose. */
    @Volatile var fakeAppChips = listOf("  When should I be at the airport?  ", "Where is my driver?", "", "x".repeat(81))
    val knownEmail = "traveller@example.com"
    val newcomerEmail = "newcomer@example.com"
    val noTripSessions = ConcurrentHashMap.newKeySet<String>()
    /** Sessions that have sent an enquiry. */
    val enquiredSessions = ConcurrentHashMap.newKeySet<String>()
    /** No-trip chips for the rollout answer. */
    @Volatile var fakeNoTripChips = listOf(
        "What would London to Geneva cost?",
        "Any empty legs from London?",
        "Popular routes from London",
        "Alert me to empty legs to Nice",
    )

    /**
     * Fixed id for a trip added during a session, distinct from tripId.
     */
    val newTripId = "a11ce000-0000-4000-8000-00000000e9a1"
    val addedTripSessions = ConcurrentHashMap.newKeySet<String>()
    val deskAgentEmail = "desk.agent@example.com"
    val deskSessions = ConcurrentHashMap.newKeySet<String>()
    @Volatile var callFree = true
    @Volatile var helpDeskOpen = true
    @Volatile var helpTravelDay = false
    @Volatile var callState: String? = null
    @Volatile var callBookedAt: String? = null
    @Volatile var callStarts = 0
    @Volatile var callAnswerHeld = false
    /** Call slots today, built from the clock. */
    val callSlots = listOf(
        FakeDay.iso(0) + "T15:30:00Z" to "today 15:30",
        FakeDay.iso(0) + "T16:00:00Z" to "today 16:00",
        FakeDay.iso(0) + "T16:30:00Z" to "today 16:30",
    )
    @Volatile var deskGranted = true
    @Volatile var deskShift = "scheduled"
    val fakeConversationId = "c0ffee00-0000-4000-8000-00000000c0de"
    // Sign-in codes by email.
    val codeRows = ConcurrentHashMap<String, CodeRow>()
    val staleSessions = ConcurrentHashMap.newKeySet<String>()
    // Step-up codes.
    val stepUpRows = ConcurrentHashMap<String, CodeRow>()
    @Volatile var feeState: String? = null
    @Volatile var flightDay: String? = null
    /** Operator payment state: due | told | confirmed. */
    @Volatile var opPayState = "due"
    var profileFirst = "Alex"
    var profileLast = "Traveller"
    var profileEmail = knownEmail
    /** Saved profile preferences. */
    var profilePrefs = java.util.concurrent.ConcurrentHashMap<String, String>(
        mapOf("preferred_contact_channel" to "email")
    )
    /** Pending email changes. */
    var emailChangeRows = java.util.concurrent.ConcurrentHashMap<String, CodeRow>()
    val snapshotServed = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** Snapshot reads the fake answers itself. */
    val SNAPSHOT_FAKE_READS = setOf(
        "app_step_up_state",
        "app_call_offer",
        "app_call_incoming",
        "app_signing_key_state",
        "app_review_ask",
        "app_thread",
    )

    /**
     * The cached pool runs handlers on many threads at once, which is why the shared state is
     * volatile or held in concurrent collections.
     */
    init {
        srv.executor = Executors.newCachedThreadPool()
        srv.createContext("/api/v1/agent/tools/") { ex -> handleTool(ex) }
        // Destination photos: a fake PNG per airport code.
        srv.createContext("/api/v1/trip-hero/") { ex ->
            destinationImageFetches++
            val iata = ex.requestURI.path.substringAfterLast('/').uppercase()
            // The airport code is taken from the last path segment and uppercased, so
            // /api/v1/trip-hero/lhr and /LHR get the same image.
            val bytes = fakePhoto(iata)
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // Aircraft photos: a fixed tail plate, or 404 while tailPhotoBroken is set.
        srv.createContext("/api/v1/aircraft/") { ex ->
            if (tailPhotoBroken) {
                // Length -1 means no body. The explicit close ends the exchange, since no response
                // stream is written.
                ex.sendResponseHeaders(404, -1)
                ex.close()
                return@createContext
            }
            val bytes = fakePhoto("TAIL")
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // Agent rollout flag and suggestion chips.
        srv.createContext("/api/v1/agent/rollout") { ex ->
            reply(ex, 200, buildJsonObject {
                put("agent_enabled", true)
                put("app_chips", buildJsonArray { fakeAppChips.forEach { add(JsonPrimitive(it)) } })
                put("app_no_trip_chips", buildJsonArray {
                    fakeNoTripChips.forEach { add(JsonPrimitive(it)) }
                })
            })
        }
        // The body is read before the counter, the delay and the status check, so every call is
        // counted and its upload measured, even when it ends up answering with an error.
        srv.createContext("/api/v1/trip-nl/transcribe") { ex ->
            val body = ex.requestBody.readBytes()
            transcribeCalls++
            if (transcribeDelayMs > 0) Thread.sleep(transcribeDelayMs)
            // Counts the upload only when it carries a WAV in the "audio" part.
            val text = body.decodeToString()
            // The WAV check runs on the whole multipart body decoded as text. A "RIFF" marker
            // anywhere in it, plus a part named "audio", is enough. The count then covers the full
            // request body, part headers and boundaries included, not just the audio bytes.
            val riff = text.indexOf("RIFF")
            transcribeWavBytes = if (riff < 0 || !text.contains("name=\"audio\"")) 0 else body.size
            // Only an exact 200 returns the transcript. Any other transcribeStatus is sent as the
            // response code with a fixed error body.
            if (transcribeStatus == 200) reply(ex, 200, buildJsonObject { put("text", transcript) })
            else reply(ex, transcribeStatus, buildJsonObject { put("error", "Transcription failed") })
        }
        srv.createContext("/api/v1/agent/chat/turn") { ex -> handleTurn(ex) }
        // This context and the one above share the prefix "/api/v1/agent/chat/turn". HttpServer
        // picks the longest matching context, so /turns/... requests reach handleRating and never
        // handleTurn.
        srv.createContext("/api/v1/agent/chat/turns/") { ex -> handleRating(ex) }
        // Builds a push payload of the given type (default flight_update).
        srv.createContext("/__fake/push") { ex ->
            val token = pushToken
            // 409 until the app has registered a push token.
            val status = if (token == null) 409 else 200
            // Missing query, missing key and blank value all fall back to flight_update. For
            // example "type=chat&x=1" gives "chat".
            val type = ex.requestURI.query?.substringAfter("type=", "flight_update")
                ?.substringBefore("&")?.ifBlank { "flight_update" } ?: "flight_update"
            // The payload is built and sent even on a 409, so the harness can still read it.
            reply(ex, status, pushPayload(type))
        }
        // Mints a session; no_trip=1 mints one without a trip.
        srv.createContext("/__fake/mint") { ex ->
            val noTrip = ex.requestURI.query?.contains("no_trip=1") == true
            val bytes = mint(noTrip).encodeToByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        srv.createContext("/__fake/flightday") { ex ->
            // Unknown or missing values clear the flight-day state.
            val raw = ex.requestURI.query?.substringAfter("s=", "")?.substringBefore('&')
            // A missing s gives a null raw, which fails the set check, so flightDay is cleared.
            flightDay = raw.takeIf { it in setOf("brief", "brief_fbo", "disruption", "both") }
            val bytes = (flightDay ?: "none").encodeToByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
        }
        srv.createContext("/__fake/fee") { ex ->
            // Unknown or missing values clear the fee state.
            val raw = ex.requestURI.query?.substringAfter("state=", "")?.substringBefore('&')
            feeState = raw.takeIf { it in setOf("due", "paid") }
            val bytes = (feeState ?: "none").encodeToByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        srv.createContext("/__fake/operator_pay") { ex ->
            // Sets the operator payment state and hold; unknown states are ignored.
            val q = ex.requestURI.query ?: ""
            // Only lowercase letters are taken. An unknown state leaves opPayState unchanged,
            // unlike the fee and flight-day endpoints, which clear it.
            val raw = Regex("state=([a-z]+)").find(q)?.groupValues?.get(1)
            if (raw != null) opPayState = raw.takeIf { it == "due" || it == "told" || it == "confirmed" } ?: opPayState
            // These are plain substring checks, so hold=1 wins when both appear. With neither, the
            // hold is kept.
            if (q.contains("hold=1")) opPayHold = true
            else if (q.contains("hold=0")) opPayHold = false
            val bytes = "$opPayState hold=$opPayHold notes=$opPayNotes".encodeToByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        srv.createContext("/__fake/invoice") { ex ->
            // Stand-in for the hosted deposit pay page.
            val bytes = ("<!doctype html><meta name=viewport content='width=device-width'>" +
                "<title>Rentafen invoice</title><body style='font:16px sans-serif;padding:24px'>" +
                "<h2>Rentafen · Invoice VJ-2611-048</h2><p>Deposit £1,284</p>" +
                "<p>(fake hosted pay page: card payments are taken by Stripe on the real page)</p></body>").encodeToByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        srv.createContext("/__fake/stage") { ex ->
            // Sets the journey stage, option counts, second trip and rating.
            val q = (ex.requestURI.query ?: "").split("&")
                .associate { it.substringBefore("=") to it.substringAfter("=", "") }
            // A key without "=" maps to an empty value. When a key repeats, the last one wins.
            val wanted = q["s"]
            // An unknown or missing s clears the stage, so every call sets it afresh.
            journeyStage = wanted?.takeIf { it in JOURNEY_STAGES }
            // n is clamped, so n=9 gives 5 and n=0 gives 2. A non-number leaves the count as it
            // was.
            q["n"]?.toIntOrNull()?.let { optionCount = it.coerceIn(2, 5) }
            // Stage of a second trip; missing or unknown clears it.
            secondTripStage = q["t2"]?.takeIf { it in JOURNEY_STAGES }
            q["n2"]?.toIntOrNull()?.let { secondOptionCount = it.coerceIn(0, 5) }
            // This is recomputed on every call. A call without s therefore also clears landed.
            landed = journeyStage == "landed"
            // Only 1 to 5 is recorded. Other values, or no rated key, leave ratedStars as it was,
            // so this endpoint never clears it.
            q["rated"]?.toIntOrNull()?.let { if (it in 1..5) ratedStars = it }
            // note=1 and note=0 set and clear the note. Any other value keeps it.
            if (q["note"] == "1") ratedNote = "proof note" else if (q["note"] == "0") ratedNote = null
            val bytes = "stage $journeyStage t2=$secondTripStage n=$optionCount".encodeToByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // Sets the refund state and whether it is signed.
        srv.createContext("/__fake/refund") { ex ->
            val q = ex.requestURI.query ?: ""
            val st = Regex("state=([a-z_]+)").find(q)?.groupValues?.get(1)
            refundState = st?.takeIf { it in FAKE_REFUND_STATES }
            if (q.contains("signed=0")) refundSigned = false
            else if (q.contains("signed=1")) refundSigned = true
            // A refund needs a booked trip, so it seeds one when no stage is set.
            if (refundState != null && journeyStage == null) journeyStage = "booked"
            val bytes = "refund ${refundState ?: "none"} signed=$refundSigned".encodeToByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // The change-request state. Each key moves one fact and keys left out
        // keep their value; a booked stage is seeded when none is set.
        srv.createContext("/__fake/change") { ex ->
            val q = ex.requestURI.query ?: ""
            fun f(key: String): String? = Regex("$key=([^&]*)").find(q)?.groupValues?.get(1)
            f("status")?.let {
                // An unknown status becomes null, and the null check below then wipes the request.
                changeStatus = it.takeIf { s ->
                    s in setOf("sent", "with_operator", "answered", "agreed", "kept", "withdrawn")
                }
                // A new request gets a time change to 11:00.
                if (changeStatus != null && changeRequested == null) {
                    changeKind = "time"
                    changeCurrent = changeNow("time"); changeRequested = "11:00"
                }
            }
            // Any value other than "1" sets this to false.
            f("can")?.let { changeCan = it == "1" }
            // An empty answer= clears the answer rather than storing "".
            f("answer")?.let { changeAnswer = it.ifEmpty { null } }
            // A diff that is not a number clears the value.
            f("diff")?.let { changeDiff = it.toDoubleOrNull() }
            f("applied")?.let { changeApplied = it == "1" }
            f("hold")?.let { changeHold = it == "1" }
            // With no status, the request facts are reset, but changeKind, changeCurrent and
            // changeHold keep their values.
            if (changeStatus == null) {
                changeRequested = null; changeNote = null; changeCan = null
                changeAnswer = null; changeDiff = null; changeApplied = false
            }
            // This runs on every call, even one that clears the request. An existing stage is
            // never overwritten.
            if (journeyStage == null) journeyStage = "booked"
            val bytes = "change ${changeStatus ?: "none"} can=$changeCan diff=$changeDiff hold=$changeHold"
                .encodeToByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // The secure-your-flight state; it also sets the journey stage, the
        // fee state and the agreement state to match.
        srv.createContext("/__fake/secure") { ex ->
            val q = ex.requestURI.query ?: ""
            // An unknown or missing state clears secureState. The journey, fee and agreement
            // states stay as they were, because the block below only runs for a known state.
            secureState = Regex("state=([a-z_]+)").find(q)?.groupValues?.get(1)
                ?.takeIf { it in setOf("fee_due", "preparing", "ready_to_sign", "being_checked") }
            if (q.contains("hold=0")) secureHold = false
            else if (q.contains("hold=1")) secureHold = true
            secureState?.let {
                journeyStage = when (it) {
                    "fee_due" -> "fee"
                    "preparing" -> "chosen"
                    else -> "agreement"
                }
                // Every state past fee_due counts the fee as paid, "preparing" included.
                feeState = if (it == "fee_due") "due" else "paid"
                agreementState = when (it) {
                    "ready_to_sign" -> "ready"
                    "being_checked" -> "being_checked"
                    else -> null
                }
            }
            val bytes = "secure ${secureState ?: "none"} hold=$secureHold".encodeToByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // The signing route and the operator portal's state, paper option
        // and link. Setting a route opens the portal.
        srv.createContext("/__fake/signing") { ex ->
            val q = ex.requestURI.query ?: ""
            // An unknown route clears signingRoute, but the portal is still reopened.
            Regex("route=([a-z_]+)").find(q)?.groupValues?.get(1)?.let {
                signingRoute = it.takeIf { r ->
                    r in setOf("operator_portal", "wet_ink_scan", "in_app_esign")
                }
                portalState = "portal_open"
            }
            // This is applied after the route, so portal=closed in the same request wins and gives
            // "portal_closed".
            Regex("portal=([a-z]+)").find(q)?.groupValues?.get(1)?.let {
                portalState = "portal_$it"
            }
            if (q.contains("paper=0")) portalPaperAllowed = false
            else if (q.contains("paper=1")) portalPaperAllowed = true
            if (q.contains("link=0")) portalUrl = null
            else if (q.contains("link=1")) portalUrl = "https://example.com/rentafen-canary-signing-portal"
            // On the portal route, a portal that is not open sends a ready
            // agreement back to being checked; an open one makes it ready again.
            if (signingRoute == "operator_portal" && portalState != "portal_open" &&
                secureState == "ready_to_sign") {
                secureState = "being_checked"
                agreementState = "being_checked"
            }
            if (portalState == "portal_open" && secureState == "being_checked" &&
                signingRoute == "operator_portal") {
                secureState = "ready_to_sign"
                agreementState = "ready"
            }
            val bytes = ("signing ${signingRoute ?: "none"} $portalState paper=$portalPaperAllowed" +
                " link=${portalUrl != null}").encodeToByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        srv.createContext("/__fake/agreement") { ex ->
            // Unknown or missing states clear the agreement state.
            val q = ex.requestURI.query ?: ""
            val st = Regex("state=([a-z_]+)").find(q)?.groupValues?.get(1)
            // Set on every call: any call without fee=1 turns agreementFeeDue off.
            agreementState = st?.takeIf { it in AGREEMENT_STATES }
            agreementFeeDue = q.contains("fee=1")
            val bytes = (agreementState ?: "none").encodeToByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }

        srv.createContext("/__fake/choose") { ex ->
            // Sets whether choosing is refused, resets the choice, and reports
            // the choice and the action counts.
            val q = ex.requestURI.query ?: ""
            // Both flags are absent by default, so a call without refuse leaves the refusal as it
            // was.
            if (q.contains("refuse=1"))
                chooseRefusal = "Your trip is being handled by the team directly, so choosing here is paused. They will be in touch."
            else if (q.contains("refuse=0")) chooseRefusal = null
            // Reset clears the choice only. The sheet, select and undo counters run for the
            // server's lifetime.
            if (q.contains("reset=1")) { chosenState = null; chosenOptionId = null }
            val bytes = ("state=$chosenState option=$chosenOptionId sheets=$sheetCalls" +
                " selects=$selectCalls undos=$undoCalls").encodeToByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        srv.createContext("/__fake/help") { ex ->
            val q = ex.requestURI.query ?: ""
            if (q.contains("open=1")) helpDeskOpen = true
            else if (q.contains("open=0")) helpDeskOpen = false
            if (q.contains("travel=1")) helpTravelDay = true
            else if (q.contains("travel=0")) helpTravelDay = false
            val bytes = "open=$helpDeskOpen travel=$helpTravelDay".encodeToByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        srv.createContext("/__fake/call") { ex ->
            val q = ex.requestURI.query ?: ""
            if (q.contains("free=1")) callFree = true
            else if (q.contains("free=0")) callFree = false
            if (q.contains("held=1")) callAnswerHeld = true
            else if (q.contains("held=0")) callAnswerHeld = false
            // Reset keeps callStarts, so starts accumulate across resets.
            if (q.contains("reset=1")) { callState = null; callBookedAt = null }
            val bytes = "state=$callState free=$callFree held=$callAnswerHeld starts=$callStarts"
                .encodeToByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // POST loads a snapshot, clear=1 drops it, anything else reports it;
        // a refused load answers 422.
        srv.createContext("/__fake/snapshot") { ex ->
            val result = runCatching {
                if (ex.requestMethod == "POST") {
                    loadSnapshot(ex.requestBody.readBytes().decodeToString())
                } else {
                    val q = ex.requestURI.query ?: ""
                    // A GET or other non-POST request with clear=1 drops the snapshot. Without it,
                    // the request only reports.
                    if (q.contains("clear=1")) loadSnapshot(null) else snapshotStatus()
                }
            }
            val text = result.getOrNull() ?: "refused: ${result.exceptionOrNull()?.message}"
            val bytes = text.encodeToByteArray()
            ex.sendResponseHeaders(if (result.isSuccess) 200 else 422, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        srv.createContext("/__fake/age") { ex ->
            ageSessions()
            val bytes = "aged".encodeToByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // The last emailed step-up code, or 404 when there is none.
        srv.createContext("/__fake/stepup-code") { ex ->
            val code = emailedStepUpCode()
            val bytes = (code ?: "").encodeToByteArray()
            // When there is no code, the reply is a 404 with length -1, meaning no body. Closing
            // the stream still completes the exchange.
            ex.sendResponseHeaders(if (code == null) 404 else 200, if (bytes.isEmpty()) -1L else bytes.size.toLong())
            ex.responseBody.use { if (bytes.isNotEmpty()) it.write(bytes) }
        }

        // Started last, so every context is registered before the first request can arrive.
        srv.start()
    }

    val noTripHandoffs = ConcurrentHashMap.newKeySet<String>()
    val tailAircraftId = "0c3b6a3e-6f9a-4c55-9d0e-7a1f2b3c4d5e"
    @Volatile var secureHold = true
    @Volatile var esignStatus = "none"
    val esignEvents: MutableList<String> = Collections.synchronizedList(ArrayList())
    @Volatile var portalState = "portal_open"
    @Volatile var portalPaperAllowed = true
    @Volatile var portalUrl: String? = "https://example.com/rentafen-canary-signing-portal"
}
