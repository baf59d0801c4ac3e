package ai.rentafen.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.GradientPaint
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.PublicKey
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * A local stand-in for the Rentafen backend that serves fixed test data over
 * HTTP on 127.0.0.1, plus /__fake/ endpoints that let a harness set its state.
 */
class FakeRentafenServer(port: Int = 0) : AutoCloseable {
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
    val tripId = "dfc0f0ea-0000-4000-8000-00000000c0de"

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
    val ratings = Collections.synchronizedList(ArrayList<Triple<String, Int, String?>>())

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
    @Volatile internal var operatorAnswer: String? = "checking"
    @Volatile var chooseRefusal: String? = null
    @Volatile private var chosenOptionId: String? = null
    @Volatile var chosenState: String? = null

    /** Operator questions on the open comparison. */
    val operatorQuestions = CopyOnWriteArrayList<FakeQuestion>()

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
    private val optionFixtures: List<List<Any?>> = listOf(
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
    private val FAKE_MODEL_FIGURES: Map<Any?, Pair<Int, Int?>> = mapOf(
        "Citation XLS+" to (2100 to 441),
        "Phenom 300E" to (2010 to 453),
        "Citation Latitude" to (2700 to null),
        "Learjet 75" to (2040 to 465),
        "Challenger 350" to (3200 to 470),
    )

    /** Whether each model flies non-stop; null when unknown. */
    private val FAKE_NON_STOP: Map<Any?, Boolean?> = mapOf(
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
    val emailChangeRows = java.util.concurrent.ConcurrentHashMap<String, Pair<String, CodeRow>>()
    val snapshotServed = java.util.concurrent.ConcurrentHashMap<String, Int>()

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
        // The public store table the review prompt reads: every store live, with its review link.
        srv.createContext("/api/v1/public/app-stores") { ex ->
            reply(ex, 200, buildJsonObject {
                for (k in listOf("app_store", "google_play", "mac_app_store", "microsoft_store", "flathub", "snap_store")) {
                    putJsonObject(k) { put("live", true); put("url", "https://stores.example/$k/rentafen") }
                }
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
        // The receipt and document links: a specimen PDF of the asked kind (a deposit receipt by default).
        srv.createContext("/__fake/receipt") { ex ->
            val kind = ex.requestURI.query?.substringAfter("kind=", "")?.substringBefore('&').orEmpty()
            val bytes = SpecimenPdf.build(docTitle(kind) ?: "Deposit receipt")
            ex.responseHeaders.add("Content-Type", "application/pdf")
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
            FakeDay.stage = journeyStage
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

        // The last code emailed to ?email= (sign-in or email change), or 404 when there is none.
        srv.createContext("/__fake/email-code") { ex ->
            val email = java.net.URLDecoder.decode(ex.requestURI.rawQuery?.substringAfter("email=", "")?.substringBefore('&') ?: "", "UTF-8")
            val bytes = (emailedCode(email) ?: "").encodeToByteArray()
            ex.sendResponseHeaders(if (bytes.isEmpty()) 404 else 200, if (bytes.isEmpty()) -1L else bytes.size.toLong())
            ex.responseBody.use { if (bytes.isNotEmpty()) it.write(bytes) }
        }
        // The desk API shares the app API's base: its paths go on to the fake desk API beside this one.
        srv.createContext("/api/v1/desk/") { ex ->
            val d = desk ?: return@createContext reply(ex, 404, buildJsonObject { put("error", "no desk") })
            val body = ex.requestBody.readBytes()
            val req = java.net.http.HttpRequest.newBuilder(java.net.URI(d.base + ex.requestURI.toString()))
                .method(ex.requestMethod, if (body.isEmpty()) java.net.http.HttpRequest.BodyPublishers.noBody()
                    else java.net.http.HttpRequest.BodyPublishers.ofByteArray(body))
            listOf("Authorization", "x-rentafen-device", "Content-Type").forEach { h -> ex.requestHeaders.getFirst(h)?.let { req.header(h, it) } }
            val r = deskClient.send(req.build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray())
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(r.statusCode(), if (r.body().isEmpty()) -1L else r.body().size.toLong())
            ex.responseBody.use { it.write(r.body()) }
        }
        // Client reports (the app's crash and problem reports): kept, and one line each on the output.
        srv.createContext("/api/v1/public/app-client-report") { ex ->
            val report = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()
            if (report == null) return@createContext reply(ex, 400, buildJsonObject { put("error", "invalid") })
            clientReports += report
            println("client report: ${report.str("kind")} at ${report.str("where")}: ${report.str("message")}")
            reply(ex, 200, buildJsonObject { put("received", true) })
        }

        // Started last, so every context is registered before the first request can arrive.
        srv.start()
    }

    val noTripHandoffs = ConcurrentHashMap.newKeySet<String>()
    /** Client reports received on /api/v1/public/app-client-report, in order. */
    val clientReports: MutableList<JsonObject> = Collections.synchronizedList(ArrayList())
    val tailAircraftId = "0c3b6a3e-6f9a-4c55-9d0e-7a1f2b3c4d5e"
    @Volatile var secureHold = true
    @Volatile var esignStatus = "none"
    val esignEvents: MutableList<String> = Collections.synchronizedList(ArrayList())
    @Volatile var portalState = "portal_open"
    @Volatile var portalPaperAllowed = true
    @Volatile var portalUrl: String? = "https://example.com/rentafen-canary-signing-portal"
    // Fields the other parts of the class share.
    @Volatile private var down = false
    /** Delay before the upload tools answer. */
    @Volatile private var uploadDelayMs = 0L
    /** turnId of the most recent send; only this turn can be rated. */
    @Volatile var latestTurnId: String? = null
    /** Whether passports for everyone flying are on file. */
    @Volatile var passportOnFile = false
    /** Passport bytes the fake received. */
    @Volatile var passportBytesSeen = 0
    @Volatile var weightsNeeded = false
    @Volatile private var ratedComment: String? = null
    /** Trip rating calls the fake saw. */
    @Volatile private var rateCalls = 0
    @Volatile private var cancelRequested = false
    /** The note the scripted cancellation request took. */
    @Volatile private var cancelRequestedNote: String? = null
    @Volatile private var enquiryWithdrawn = false
    /** Hold the cancellation request mid-flight. */
    @Volatile private var cancelHold = false
    @Volatile private var cancelRequestCalls = 0
    @Volatile private var withdrawEnquiryCalls = 0
    @Volatile private var changeRequestCalls = 0
    @Volatile private var changeDecideCalls = 0
    @Volatile private var refundAddress: String? = null
    @Volatile private var refundAddressCalls = 0
    /** Stage of the second trip's journey; null leaves the second trip out. */
    @Volatile var secondTripStage: String? = null
    @Volatile private var signalCalls = 0
    @Volatile private var compareCalls = 0
    @Volatile private var chooseCommitError: String? = null
    /** When set, asking is disabled and a hold notice is shown instead. */
    @Volatile var operatorHold = false
    @Volatile private var askCalls = 0
    @Volatile private var focusTurns = 0
    /** Share-link calls, links minted, and the args the last call took. */
    @Volatile private var shareCalls = 0
    @Volatile private var shareLinks = 0
    @Volatile private var lastShare: Triple<String, String, List<String>>? = null
    @Volatile private var withdrawCalls = 0
    @Volatile private var lastSheetOption: String? = null
    @Volatile private var declineSheetCalls = 0
    @Volatile var declineCalls = 0
        private set
    @Volatile var undoDeclineCalls = 0
        private set
    @Volatile private var lastDeclineComment: String? = null
    @Volatile private var noStatusLine = false
    @Volatile var newTripTurns = 0
    @Volatile var newTripTurnsWithTripId = 0
    /** Reads of the edit-sheet field list. */
    @Volatile var editSheetReads = 0
    /** The desk stand-in this fake hands desk sessions to. */
    @Volatile var desk: FakeDeskServer? = null
    /** Passes the desk API's paths on to [desk]. */
    private val deskClient by lazy { java.net.http.HttpClient.newHttpClient() }
    @Volatile var helpPriority: Pair<String, String>? = null
    @Volatile var ringRef: String? = null
    @Volatile var ringDeclined = false
    /** The agent answered and the call is live. */
    @Volatile var ringJoined = false
    @Volatile var deskSessionsMinted = 0
    @Volatile var codeRequests = 0
    @Volatile var stepUpRequests = 0
    @Volatile var documentLinksMinted = 0
    @Volatile var documentPdfServed = 0
    @Volatile var documentPdfRefusal: String? = null
    @Volatile var feeLinksMinted = 0
    @Volatile var opPayHold = false
    @Volatile var opPayNotes = 0
    @Volatile var accountDeletes = 0
    @Volatile var profilePhone: String? = null
    @Volatile var profileUpdates = 0
    // The loaded trip snapshot; null means none is loaded.
    @Volatile private var snapshot: JsonObject? = null
    @Volatile var snapshotWritesRefused = 0

    // ---------- Secure your flight ----------
    @Volatile var secureState: String? = null
    /** Signing route, e.g. operator_portal or wet_ink_scan. */
    @Volatile var signingRoute: String? = null
    @Volatile var esignKey: PublicKey? = null
    @Volatile var esignBegins = 0
    @Volatile var esignSealUnavailable = false
    @Volatile var esignSignedName: String? = null
    @Volatile var esignPngBytes = 0
    @Volatile var esignAppVersion: String? = null
    @Volatile var portalClaims = 0
    @Volatile var paperChoices = 0
    @Volatile var agreementState: String? = null
    @Volatile var agreementFeeDue = false
    @Volatile var signingLinksMinted = 0
    @Volatile var signedCopyFiles = 0
    @Volatile var signedCopyCheckFail: String? = null
    @Volatile var signedCopyRescans = 0
    @Volatile var signedCopyBytesSeen = 0

    private fun fakeStatusLine(s: String): JsonObject {
        // Any state not listed, including unknown ones, is treated as closed.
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

        // The deposit hold applies only while the trip is in "fee" and secureHold is set. Prices
        // on offer in "options" are the other case that holds time. Every other state gets null
        // "until", "until_text", "countdown" and "at_expiry".
        val feeHold = s == "fee" && secureHold
        val holdsTime = s == "options" || feeHold
        val until = if (feeHold) {
            // A fixed 18:00 UTC two days out, not counted from now, so statusHoldHours has no
            // effect on the deposit hold.
            Instant.parse("${FakeDay.iso(2)}T18:00:00Z")
        } else {
            // Counted from the current clock and cut to whole minutes. With the default 72 hours
            // this adds 259,200 seconds.
            Instant.ofEpochMilli(System.currentTimeMillis())
                .plusSeconds(statusHoldHours * 3600)
                .truncatedTo(java.time.temporal.ChronoUnit.MINUTES)
        }
        val untilText = if (holdsTime) {
            // The label is shown in UK London time, while "until" and "ends_at" stay as UTC ISO
            // instants.
            val label = DateTimeFormatter.ofPattern("EEE d MMM, HH:mm", Locale.UK)
                .withZone(ZoneId.of("Europe/London")).format(until)
            // The deposit text is built from FakeDay.dowShort(2) and a literal 18:00 rather than
            // from this label.
            if (s == "options") "Prices held until $label"
            else "Held for you until ${FakeDay.dowShort(2)}, 18:00"
        } else null

        return buildJsonObject {
            put("waiting_on", waitingOn)
            // Capitalises only the first letter, so "operators" becomes "Operators".
            put("who", waitingOn.replaceFirstChar { it.uppercase() })
            put("text", text)
            // A null value still writes the key as JSON null, so clients always see every field.
            put("until", if (holdsTime) until.toString() else null)
            put("until_text", untilText)
            // Null when nothing is held.
            if (holdsTime) {
                putJsonObject("countdown") {
                    put("kind", "until")
                    put("ends_at", until.toString())
                    // One warning point four hours before the end. For an end of 18:00Z this is
                    // 14:00Z.
                    putJsonArray("near") { add(until.minusSeconds(4 * 3600).toString()) }
                }
            } else {
                put("countdown", JsonNull)
            }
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
            put("marker", "RENTAFEN-STATUS-LINE-2026-11-21")
        }
    }

    /** Whether money is shown for the given trip state. */
    private fun fakeMoneyVisible(js: String?): Boolean = when (js) {
        "enquiry", "searching", "options" -> false
        "chosen" -> feeState != null || secureState != null
        else -> true
    }

    /** The action the status line asks for, or null when there is none
     *  (also while the agreement copy is being checked). */
    private fun fakeNextAction(s: String): String? {
        // While the copy is being checked, no action is offered, even though the table tags
        // "agreement" with "sign".
        if (s == "agreement" && secureState == "being_checked") return null
        val tag = FAKE_NEXT_STEP[s]?.third
        // A tag from the table wins, so the passport prompt is reached only for states whose table
        // entry has no tag.
        if (tag in setOf("choose", "pay_fee", "sign")) return tag
        return if (s in setOf("signed", "booked", "pre_flight") && !passportOnFile)
            "passports" else null
    }
    /**
     * Range, cruise speed and route are dropped when the aircraft type is missing from the tables.
     * With Locale.UK grouping, 2000 reads "2,000 nm".
     */
    private fun detailFacts(f: List<Any?>): List<Pair<String, String>> = listOfNotNull(
        "Seats" to f[6].toString(),
        "Cabin height" to "%.2f m".format(f[11] as Double),
        "Luggage" to "%.1f m\u00B3".format(f[12] as Double),
        FAKE_MODEL_FIGURES[f[2]]?.let { "Range" to "%,d nm".format(Locale.UK, it.first) },
        FAKE_MODEL_FIGURES[f[2]]?.second?.let { "Cruise speed" to "$it kts" },
        stopsText(f)?.let { "Route" to it },
    )

    /** "Non-stop" or "One fuel stop"; null when no claim is made for the type. */
    private fun stopsText(f: List<Any?>): String? {
        // A type missing from FAKE_NON_STOP gives null. That also keeps "non_stop" out of the
        // option JSON.
        val nonStop = FAKE_NON_STOP[f[2]] ?: return null
        return if (nonStop) "Non-stop" else "One fuel stop"
    }

    /**
     * f is positional: 0 id, 1 label, 2 type, 3 category, 4 year, 5 refurbished (nullable), 6
     * seats, 7 price, 8 held label, 9 held status, 10 flight minutes, 11 cabin height, 12 baggage.
     * A wrong type at any index throws ClassCastException.
     */
    private fun optionJson(f: List<Any?>, i: Int): JsonObject = buildJsonObject {
        put("v", 2)
        put("option_id", f[0] as String)
        // One-based for display, so i = 0 gives ordinal 1.
        put("ordinal", i + 1)
        put("label", f[1] as String)
        put("aircraft_type", f[2] as String)
        put("category", f[3] as String)
        put("year", f[4] as Int)
        // Only when known.
        (f[5] as String?)?.let { put("cabin_refurbished", it) }
        put("seats", f[6] as Int)
        // Stored as an Int but sent as a number with a fraction, so 18500 becomes 18500.0.
        put("price", (f[7] as Int).toDouble())
        put("currency", "GBP")
        put("price_kind", "all_in")
        put("held_label", f[8] as String)
        put("held_status", f[9] as String)
        put("flight_time_min", f[10] as Int)
        put("cabin_height_m", f[11] as Double)
        put("baggage_m3", f[12] as Double)
        putJsonArray("legs") { optionJsonLegs(f, this@putJsonArray) }
        putJsonArray("included") { optionJsonIncluded(f, this@putJsonArray) }
        putJsonArray("not_included") { optionJsonNotIncluded(this@putJsonArray) }
        putJsonArray("notes") { optionJsonNotes(this@putJsonArray) }
        put("cancellation_summary", "Set out in your agreement before you sign")
        put("safety_badge", JsonNull)
        FAKE_NON_STOP[f[2]]?.let { put("non_stop", it) }
        putJsonArray("detail_facts") {
            detailFacts(f).forEach { (label, value) ->
                add(buildJsonObject { put("label", label); put("text", value) })
            }
        }
        put("shortlisted", true)
        // The first option is the recommended one.
        put("recommended", i == 0)
        if (i == 0) put("recommended_reason", FAKE_PICK_REASON)
        // The last option, when there is more than one, is marked as just arrived.
        put("arrived_at",
            if (i == optionCount - 1 && i > 0) java.time.Instant.now().toString()
            else FakeDay.iso(-2) + "T09:00:00Z")
        // Must use the same test as "arrived_at" so the flag and the timestamp agree.
        put("just_in", i == optionCount - 1 && i > 0)
    }


    private fun shortlist(): List<Pair<List<Any?>, JsonObject>> {
        // take returns every fixture when there are fewer than optionCount. Element 0 of each
        // fixture is its option id string.
        val attempt = optionFixtures.take(optionCount)
        // Declined options move to the end of the list. The pick is the first option that is
        // still live, so declining it promotes the next one.
        val live = attempt.filter { declinedOptions[it[0] as String] == null }
        // pickId is null when every option is declined, so no option is marked as recommended.
        val pickId = live.firstOrNull()?.get(0) as String?
        return (live + attempt.filter { declinedOptions[it[0] as String] != null })
            .mapIndexed { i, f ->
                val id = f[0] as String
                f to buildJsonObject {
                    // The recommendation keys are set below from the current decline state,
                    // not copied from the fixture.
                    optionJson(f, attempt.indexOf(f)).forEach { (key, value) ->
                        if (key !in listOf("recommended", "recommended_reason", "ordinal")) {
                            put(key, value)
                        }
                    }
                    // Ordinal is the 1-based position after declined options move to the end. With
                    // three options and the first declined, the second gets 1 and the declined one
                    // gets 3. optionJson still receives the option's original index in attempt.
                    put("ordinal", i + 1)
                    put("recommended", id == pickId)
                    if (id == pickId) put("recommended_reason", FAKE_PICK_REASON)

                    // The declined tile — null while the option is live.
                    val declinedReason = declinedOptions[id]
                    if (declinedReason != null) {
                        put("declined", buildJsonObject {
                            put("reason", declinedReason)
                            // The timestamp is taken when the list is built, so it changes on
                            // every call.
                            put("declined_at", Instant.now().toString())
                            put("can_undo", true)
                            put("undo_label", "Undo")
                        })
                    } else {
                        put("declined", JsonNull)
                    }
                }
            }
    }

    /**
     * Builds the comparison card. A row with the same answer for every quote is listed as
     * shared instead of being shown as a difference.
     */
    private fun compareCard(ids: List<String>): JsonObject {
        // Which quotes to show. Empty means all.
        val opts = shortlist().filter { ids.isEmpty() || it.second.str("option_id") in ids }

        val allRows = listOf(
            "photo", "aircraft", "price", "included", "held_until", "flight_time", "stops",
            "seats", "range", "cruise_speed", "cabin_height", "baggage", "age", "safety",
        )
        /**
         * The specs are facts about the aircraft type, so several quotes can share one value.
         * They bypass the shared-row rule and stay on their own rows.
         */
        val specRows = setOf("seats", "range", "cruise_speed", "cabin_height", "baggage", "age")
        val labels = mapOf(
            "aircraft" to "Aircraft",
            "price" to "All-in price",
            "included" to "What's included",
            "held_until" to "Held",
            "flight_time" to "Flight time",
            "stops" to "Route",
            "seats" to "Seats",
            "range" to "Range",
            "cruise_speed" to "Cruise speed",
            "cabin_height" to "Cabin height",
            "baggage" to "Luggage",
            "age" to "Built · cabin refreshed",
            "safety" to "Safety rating",
        )
        val head = setOf("photo", "aircraft", "price")

        val shared =
            allRows.filter { row ->
                if (row in head || row in specRows) return@filter false
                // With no quotes, cells is empty and all() is true, so every row outside head and
                // specRows counts as shared.
                val cells = opts.map { compareCardCell(this, it.first, row) }
                // A null cell means no data for that quote, so a row with any null is never shared.
                cells.all { it != null && it == cells[0] }
            }
        val rows =
            allRows.filter { row ->
                if (row in head) true else row !in shared &&
                    // A row with no value for any quote is left out.
                    opts.any { compareCardCell(this, it.first, row) != null }
            }

        return buildJsonObject {
            put("trip_id", tripId)
            put("basis", "quotes")
            put("route_label", "London Luton → Nice")
            // first() throws when no option matches ids, so at least one must match. Without a
            // filter this is the live pick, because shortlist puts it first.
            put("suggested_option_id", opts.first().first[0] as String)
            put("suggestion_reason", "The one we recommended in your options email.")
            putJsonArray("questions") { compareCardQuestions(this) }
            putJsonArray("options") { compareCardOptionValues(opts, this) }
            putJsonObject("grid") { compareCardRoot(rows, shared, labels, opts, this@FakeRentafenServer, this) }
        }
    }

    /**
     * Per-traveller details: what is still missing and what is on file.
     */
    private fun travellerJson(i: Int): JsonObject =
        buildJsonObject {
            val saved = savedDetails[i].orEmpty()
            // The lead traveller's scan is tracked separately from the others.
            val scan = if (i == 0) passportOnFile else i in travellerScans
            fun has(field: String, base: Boolean) = travellerJsonHas(saved, field, base)
            val named = has("full_name", i <= 2)
            // Only traveller 1 is passed true as the base for the document fields.
            val filled = i == 1
            val missing =
                buildList {
                    if (!named) add("full_name")
                    // The lead traveller is not asked for these document fields.
                    if (i != 0) {
                        if (!has("date_of_birth", filled)) add("date_of_birth")
                        if (!has("nationality", filled)) add("nationality")
                        if (!has("passport_number", filled)) add("passport_number")
                        if (!has("passport_expiry", filled)) add("passport_expiry")
                    }
                    // Weight is only required while weightsNeeded is set, and its base is always
                    // false.
                    if (weightsNeeded && !has("weight_kg", false)) add("weight_kg")
                    if (!scan) add("passport_photo_page")
                }
            put("traveller_index", i)
            put("lead_traveller", i == 0)
            put("complete", missing.isEmpty())
            putJsonArray("missing") { travellerJsonMissing(missing, this) }
            // Seeded names so the tiles read as three people on screen.
            if (named) {
                val masked =
                    saved["full_name"]?.split(' ')?.joinToString(" ") { travellerJsonMask(it) }
                        ?: listOf("C******** H***", "T** H***", "A** H***")[i]
                put("name", masked)
            }
            // The lead traveller still shows an expiry, even though they are never asked for one.
            if (has("passport_expiry", filled || i == 0)) {
                // Keeps year and month, so "2031-03-15" becomes "2031-03".
                put("passport_expiry", saved["passport_expiry"]?.take(7) ?: "2031-03")
            }
            if (has("nationality", filled)) put("nationality", saved["nationality"] ?: "GB")
            // Only the last three digits of the passport number are sent.
            if (has("passport_number", false)) {
                // "123456789" is sent as "ending 789".
                put("passport_number", "ending ${saved["passport_number"]?.takeLast(3) ?: "789"}")
            }
            if (has("date_of_birth", false)) put("date_of_birth", "on file")
            if (has("weight_kg", false)) put("weight", "on file")
            // toInt throws NumberFormatException if the saved bags value is not a whole number.
            saved["bags"]?.let { put("bags", it.toInt()) }
            put("passport_photo_page", if (scan) "on file" else "not yet")
        }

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
            ): Boolean = checklistJsonRow(this, key, title, state, detail, holder, action, actionLabel)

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

    /** A session has no trip while it has been told so and has not enquired. */
    private fun hasNoTrip(t: String): Boolean =
        noTripSessions.contains(t) && !enquiredSessions.contains(t)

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
            put("fields", editSheetRows(booked, stageLock))
            if (booked) {
                // A missing sheet or card is sent as explicit null, so a booked trip always
                // carries both keys.
                put("request_change", changeSheet() ?: JsonNull)
                put("change_request", changeCard() ?: JsonNull)
                put("request_change_label", "Request a change")
            }
        }
    }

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
        put("actions", callOfferCardButtons(this@FakeRentafenServer))
        put("strip_label", "in the app, recorded")
        put("marker", "RENTAFEN-APP-CLIENT-CALL-P2-2026-11-17")
    }

  /** An emailed code plus its wrong-attempt count. */
  class CodeRow(val device: String, val code: String, var wrong: Int = 0)

  private fun callStateJson(): JsonObject {
    val s = callState ?: "ended"
    return buildJsonObject {
      put("call_ref", "AB12CD34")
      put("state", s)
      put("persona_first_name", "Sophie")
      put("strip_label", "in the app, recorded")
      put("headline", when (s) {
        "finding" -> "Finding your broker"
        "ringing_agent" -> "Ringing Sophie"
        "connected" -> "Sophie, Rentafen"
        "nobody_free" -> "Nobody free just now"
        else -> "Call with Sophie ended, 4 min. The note is on your trip."
      })
      if (s == "nobody_free") {
        put("body", "Every broker is on a call. Book a time and Sophie calls you here in the app, or carry on with rentafen in the chat.")
        put("slots", slotsJson())
      }
    }
  }

  /**
   * Desk access needs both the session in deskSessions and the shared gate. Clearing deskGranted
   * revokes every desk session at once while leaving the set intact.
   */
  private fun hasDesk(t: String) = t in deskSessions && deskGranted

  /** The session context: desk, returning (has a trip) or none. */
  private fun contextJson(t: String): JsonObject {
    val desk = hasDesk(t)
    // Desk takes precedence: a desk session never reads as returning, even when it has a trip.
    val returning = !desk && !hasNoTrip(t)
    return buildJsonObject {
      // Exactly one kind applies. A session that is neither desk nor returning (a no-trip handoff)
      // reports "none".
      put("kind", if (desk) "desk" else if (returning) "returning" else "none")
      put("returning", returning)
      if (returning) put("summary", "Welcome back. You have 1 trip with us.") else put("summary", JsonNull)
      put("prior_trips", if (returning) 1 else 0)
      if (returning) put("latest_conversation_id", fakeConversationId) else put("latest_conversation_id", JsonNull)
      put("preferences", contextJsonEmpty())
      put("open_enquiries", contextJsonEmptyArray())
      put("privileges", contextJsonDesk(desk, this@FakeRentafenServer))
    }
  }

  /** The live emailed code for an address (a sign-in code, else an email-change code), or null. */
  fun emailedCode(email: String): String? = email.trim().lowercase().let { e ->
    codeRows[e]?.code ?: emailChangeRows.values.lastOrNull { it.first == e }?.second?.code
  }

  /** A pending step-up code (the last in the map's iteration order), or null. */
  fun emailedStepUpCode(): String? = stepUpRows.values.lastOrNull()?.code

  /** Test hook: marks every live session token stale. */
  fun ageSessions() { staleSessions.addAll(sessions.keys) }

  /** The snapshot's app_session_state result, or null. */
  private fun snapSession(): JsonObject? =
    (snapshot?.get("app_session_state") as? JsonObject)?.get("result") as? JsonObject

  /** The first captured trip, or null for a trip-less snapshot. */
  private fun snapTrip(): JsonObject? =
    ((snapSession()?.get("trips")) as? JsonArray)?.firstOrNull() as? JsonObject

  /** The captured trip id. */
  private fun snapTripId(): String? = snapTrip()?.get("trip_id")?.jsonPrimitive?.contentOrNull

  /** Load a trip snapshot ({FAKE_BASE} is replaced with this server's base URL;
   *  blank text clears it). */
  fun loadSnapshot(text: String?): String {
    // Clearing keeps snapshotWritesRefused and snapshotServed as they are. Only a successful load
    // resets them.
    if (text.isNullOrBlank()) { snapshot = null; return "snapshot cleared" }
    // The placeholder is replaced before parsing, so snapshot URLs point at this server's current
    // port. Malformed JSON throws here, leaving the previous snapshot loaded.
    val root = Json.parseToJsonElement(text.replace("{FAKE_BASE}", base)).jsonObject
    // Accepts either a wrapper with a "tools" object or the tools map itself at the root.
    val tools = root["tools"] as? JsonObject ?: root
    // Throws IllegalArgumentException before any assignment, so a rejected text changes no state.
    require(tools["app_session_state"] is JsonObject) { "not a snapshot: no app_session_state" }
    snapshot = tools
    snapshotWritesRefused = 0
    snapshotServed.clear()
    val stage = (snapTrip()?.get("journey") as? JsonObject)?.get("stage")?.jsonPrimitive?.contentOrNull
    // The trip id is cut to 8 characters. A trip-less snapshot prints "trip=null", and the stage
    // prints null when there is no journey.
    return "snapshot trip=${snapTripId()?.take(8)} stage=$stage tools=${tools.size}"
  }

  /** Snapshot status: trip id, per-tool fetch counts and write refusals. */
  fun snapshotStatus(): String =
    if (snapshot == null) "no snapshot"
    else "snapshot trip=${snapTripId()?.take(8)} served=${snapshotServed.toSortedMap()} " +
      "writes_refused=$snapshotWritesRefused"

  private fun profileJson(): JsonObject = buildJsonObject {
    put("signed_in_as", profileEmail)
    put("first_name", profileFirst)
    put("last_name", profileLast)
    put("email", profileEmail)
    put("phone", profilePhone)
    put("preferences", profileJsonPrefs(this@FakeRentafenServer))
    put("preference_defaults", profileJsonDefaults())
    put("passport", profileJsonAccount(this@FakeRentafenServer))
  }

  /**
   * Built from the bound port on every read, so it changes if the server is rebound.
   */
  val base: String get() = "http://127.0.0.1:${srv.address.port}"
  /** The push payload for a message type. */
  fun pushPayload(type: String = "flight_update"): JsonObject {
    return buildJsonObject {
      put("registered", pushToken != null)
      put("message", pushPayloadBody(this@FakeRentafenServer, type))
    }
  }

  /** Mints a handoff token and returns its "rentafen://handoff?t=…" link. */
  fun mint(noTrip: Boolean = false): String {
    // Yields "vapp_h_" plus 32 hex characters. The dashes are stripped from the UUID.
    val t = "vapp_h_" + java.util.UUID.randomUUID().toString().replace("-", "")
    handoffs[t] = false
    // Only no-trip handoffs are recorded here. Every other minted token is treated as having a
    // trip.
    if (noTrip) noTripHandoffs.add(t)
    return "rentafen://handoff?t=$t"
  }

  /**
   * Any read failure, bad JSON or non-object body becomes an empty object. Handlers then see
   * missing fields rather than an exception.
   */
  private fun body(ex: HttpExchange): JsonObject =
    try { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject } catch (e: Throwable) { JsonObject(emptyMap()) }

    private fun reply(
        ex: HttpExchange,
        code: Int,
        o: JsonObject,
    ) {
        val b = o.toString().encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        // The length must be the byte count after UTF-8 encoding, not the character count. "Côte"
        // is 4 characters but 5 bytes, so sending o.toString().length would cut the body short.
        ex.sendResponseHeaders(code, b.size.toLong())
        // Closing the response body ends the exchange, so nothing can be written after this.
        ex.responseBody.use { it.write(b) }
    }



    /**
     * When the header is absent this gives an empty string instead of null. "Bearer " is stripped
     * only when it is present.
     */
    private fun tok(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()

    /** Step-up status for a session token: required while the token is stale. */
    private fun stepUpJson(t: String) =
        buildJsonObject {
            // required stays true for as long as the token is in staleSessions. The threshold is
            // fixed at 24.
            put("required", t in staleSessions)
            put("threshold_hours", 24)
        }

    private fun authed(ex: HttpExchange): Boolean {
        // This returns false when either the Authorization or the x-rentafen-device header is
        // missing. An unknown token looks up null, which never equals a header value. A token
        // registered to another device also fails.
        val t = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: return false
        val dev = ex.requestHeaders.getFirst("x-rentafen-device") ?: return false
        return sessions[t] == dev
    }

    private fun getTrip() =
        buildJsonObject {
            // Only the exact value "destination" selects the destination photo. Any other value
            // falls back to the default.
            if (heroSource == "destination") {
                putJsonObject("hero_photo") { tripHeroDestination(this@FakeRentafenServer, this) }
            } else {
                putJsonObject("hero_photo") { tripHeroTail(this@FakeRentafenServer, this) }
            }
            put("trip_id", tripId)
            put("origin", "LTN")
            put("origin_name", "London Luton")
            put("destination", "NCE")
            put("destination_name", "Nice Côte d'Azur Airport")
            put("departure_date", FakeDay.iso(FakeDay.DEP))
            put("return_date", FakeDay.iso(FakeDay.RET))
            put("passengers", 4)
            put("trip_type", "round_trip")
            put("aircraft_category", "midsize_jet")
            put("status", "booked")
            // The journey block appears as soon as any one of landed, a journey stage or an
            // agreement state is set.
            if (landed || journeyStage != null || agreementState != null) {
                putJsonObject("journey") { tripHeroBody(this@FakeRentafenServer, this) }
            }
        }

    private fun secureStep(
        key: String,
        label: String,
        sub: String,
        state: String,
        meta: String,
    ) = buildJsonObject {
        put("key", key)
        put("label", label)
        put("sub", sub)
        put("state", state)
        put("meta", meta)
    }

    private fun secureButton(
        label: String,
        action: String?,
        kind: String,
        method: String? = null,
        platform: String? = null,
    ) = buildJsonObject {
        put("label", label)
        // action is always written, as JSON null when absent. method and platform are left out
        // entirely when null.
        if (action == null) put("action", JsonNull) else put("action", action)
        put("kind", kind)
        if (method != null) put("method", method)
        if (platform != null) put("platform", platform)
    }

    /** Picks the panel key shown for a secure-your-flight state, given the signing route and portal state. */
    private fun fakePanelKey(st: String): String =
        when {
            // The first match wins. The portal_open and portal_after panels apply only on the
            // operator_portal route. Any state not matched here is used as its own panel key.
            st == "ready_to_sign" && signingRoute == "operator_portal" && portalState == "portal_open" -> "portal_open"
            st == "being_checked" && signingRoute == "operator_portal" && portalState != "portal_open" -> "portal_after"
            st == "ready_to_sign" && signingRoute == "wet_ink_scan" -> "paper"
            else -> st
        }

    /** Builds the secure-your-flight screen for the given state. */
    internal fun fakeSecure(st: String) =
        buildJsonObject {
            // Every state except fee_due counts as paid, including states this builder does not
            // recognise.
            val paid = st != "fee_due"
            put("v", 1)
            put("screen", "secure_your_flight")
            put("title", "Secure your flight")
            put("state", st)
            putJsonObject("hold") { fakeSecureHold(this@FakeRentafenServer, this) }
            val fee =
                if (paid) {
                    secureStep("pay_fee", "Pay your deposit", "This releases your contract.", "done", "Paid " + FakeDay.dm(0))
                } else {
                    secureStep("pay_fee", "Pay your deposit", "This releases your contract.", "current", "\u00A31,284")
                }
            // States outside these three, such as fee_due, get an empty meta.
            val signMeta = when (st) {
                "preparing" -> "Preparing"
                "being_checked" -> when {
                    signingRoute != "operator_portal" -> "Being checked"
                    portalState == "portal_confirmed" -> "Operator confirmed"
                    else -> "With the operator"
                }
                "ready_to_sign" -> "Ready to sign"
                else -> ""
            }
            putJsonArray("steps") { fakeSecureFeeSteps(fee, this@FakeRentafenServer, paid, signMeta, this) }
            putJsonObject("breakdown") { fakeSecureFeeSummary(this) }
            // The operator and checking_panel keys are always present. They hold an explicit null
            // when they do not apply, rather than being left out.
            if (paid) putJsonObject("operator") { fakeSecureOperator(this) } else put("operator", JsonNull)
            putJsonObject("operator_slot") { fakeSecureRegistration(this) }
            putJsonObject("panel") { fakeSecureStage(st, this@FakeRentafenServer, this) }
            if (st == "fee_due") putJsonObject("checking_panel") { fakeSecureChecking(this@FakeRentafenServer, this) } else put("checking_panel", JsonNull)
            putJsonObject("funnel") { fakeSecureLayout(paid, this) }
            put("marker", "SECURE-YOUR-FLIGHT-SERVER-BLOCK-2026-11-16")
        }

    private fun getNewTrip() =
        buildJsonObject {
            put("trip_id", newTripId)
            put("origin", "LTN")
            put("origin_name", "London Luton")
            put("destination", "GVA")
            put("destination_name", "Geneva Airport")
            put("departure_date", "2026-12-04")
            put("passengers", 2)
            put("trip_type", "one_way")
            putJsonObject("hero_photo") { newTripBody(this@FakeRentafenServer, this) }
            put("aircraft_category", "light_jet")
            put("status", "enquiry")
            secondTripStage?.let { s -> putJsonObject("journey") { newTripStage(s, this@FakeRentafenServer, this) } }
        }


    private fun operatorQuestionsJson(): JsonObject =
        buildJsonObject {
            put("v", 1)
            put("trip_id", tripId)
            putJsonArray("questions") { fillOperatorQuestions() }
            // A question in any state other than "answered" or "asked" is listed but counted in
            // neither total.
            put("answered", operatorQuestions.count { it.state == "answered" })
            put("waiting", operatorQuestions.count { it.state == "asked" })
            // can_ask and hold are always opposite, and hold_notice is null unless hold is set.
            put("can_ask", !operatorHold)
            put("hold", operatorHold)
            put(
                "hold_notice",
                if (operatorHold) {
                    JsonPrimitive(
                        "The Rentafen team is looking after this trip personally and will be in touch.",
                    )
                } else {
                    JsonNull
                },
            )
            put("ask_label", "Ask about this aircraft")
            put("ask_hint", "Your question about this aircraft")
            put("send_label", "Send email")
            put("asked_label", "Asked")
            put("min_chars", 5)
            put("max_chars", 500)
            put("ask_tool", "agent_chat")
            put("ask_via", "agent_chat")
            put("focus_screen", "option")
        }

    // ── Trip chat rating ─────────────────────────────────────────────

    /**
     * Only the newest turn can be rated; rating it again records again.
     * Stars of 1..5 are required, and every submission is recorded with its
     * comment. The response's `rating.ask_for_comment` is true when the
     * stars are at or below [askCommentAtOrBelow] and no comment was sent.
     */
    private fun handleRating(ex: HttpExchange) {
        // Auth is checked before the configured failure status, so a missing credential gets 401
        // even while the endpoint is set to fail.
        if (!authed(ex)) {
            reply(ex, 401, buildJsonObject { put("error", "unauthorised") })
            return
        }
        if (ratingStatus != 200) {
            reply(ex, ratingStatus, buildJsonObject { put("error", "down") })
            return
        }
        // Path "/api/v1/agent/chat/turns/t1/rating" gives "t1". A path without that prefix starts
        // with "/", so it yields an empty id.
        val turnId = ex.requestURI.path
            .removePrefix("/api/v1/agent/chat/turns/")
            .substringBefore("/")
        val body = body(ex)
        // Stars are checked before the turn, so an out-of-range rating for a stale turn gets 400,
        // not 404 or 409.
        val stars = int_(body, "stars")
        if (stars == null || stars !in 1..5) {
            reply(ex, 400, buildJsonObject { put("error", "bad_request") })
            return
        }
        // A turn that is not the latest is 409 when it was rated before or
        // its id has 36 characters, otherwise 404.
        if (turnId != latestTurnId) {
            val status = if (ratings.none { it.first == turnId } && turnId.length != 36) {
                404
            } else {
                409
            }
            reply(ex, status, buildJsonObject { put("error", "not_latest") })
            return
        }
        // Rating the latest turn again adds another entry rather than replacing the earlier one.
        ratings += Triple(turnId, stars, str(body, "comment"))
        reply(
            ex,
            200,
            buildJsonObject {
                put("ok", true)
                put("dry_run", false)
                put(
                    "rating",
                    buildJsonObject {
                        put("stars", stars)
                        // With the default threshold of 3, stars 3 and no comment give true, while
                        // stars 4 give false.
                        put(
                            "ask_for_comment",
                            stars <= askCommentAtOrBelow &&
                                str(body, "comment") == null,
                        )
                    },
                )
            },
        )
    }

    private fun handleTurn(ex: HttpExchange) {
        // The down check runs before the auth check, so a downed server answers 503 even without a
        // valid token, and the turn is not recorded.
        if (down) return reply(ex, 503, buildJsonObject { put("error", "down") })
        if (!authed(ex)) return reply(ex, 401, buildJsonObject { put("error", "unauthorised") })
        val req = body(ex)
        synchronized(turns) { turns.add(req) }
        val turnTrip = str(req, "trip_id")
        // Lowercased with Locale.ROOT so keyword matching gives the same result whatever the
        // default locale is. A missing message becomes "", which matches no keyword.
        val msg = (str(req, "message") ?: "").lowercase(Locale.ROOT)
        val session = tok(ex)

        ex.responseHeaders.add("Content-Type", "text/event-stream")
        // A length of 0 makes the response chunked, so events can be streamed until the body is
        // closed.
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { os ->
            writeEvent(os, "turn.start", buildJsonObject {
                put("conversation_id", "c" + "0nv0000-0000-4000-8000-000000000001")
                put("contract_version", "1.0")
                put("held", false)
            })
            writeEvent(os, "typing", JsonObject(emptyMap()))

            val viewing = req["viewing"] as? JsonObject
            val newTripChat = viewing?.let { str(it, "screen") } == "new_trip"
            if (newTripChat) {
                // A turn counts as carrying a trip when either the request or viewing.trip_id
                // names one. Both branches increment the same counter.
                newTripTurns++
                if (str(req, "trip_id") == null && (viewing?.let { str(it, "trip_id") } != null)) {
                    newTripTurnsWithTripId++
                } else if (str(req, "trip_id") != null) {
                    newTripTurnsWithTripId++
                }
            }
            // Operator chat: `viewing.focus == option` plus a trip_id.
            val focusOption: String? = viewing?.let { v ->
                if (str(v, "focus") == "option" && turnTrip != null) str(v, "option_id") else null
            }
            // Branch order matters: the first match wins. Operator-chat turns come first, new-trip
            // chat next, then the "proof:" prefix, then sessions with no trip, and only then the
            // generic keyword replies, so a no-trip session asking "price" gets the Geneva
            // estimate rather than the Nice one.
            val (reply, card) = when {
                // Fixture rows are matched on element 0, and element 2 is read as the aircraft
                // name.
                focusOption != null && optionFixtures.any { it[0] == focusOption } -> {
                    focusTurns++
                    val aircraft = optionFixtures.first { it[0] == focusOption }[2] as String
                    // True when the message names none of these topics. Those turns get the
                    // generic model answer, and only topic questions go to the operator.
                    val specQ = listOf("dog", "pet", "wifi", "wi-fi", "catering", "golf", "ski", "pushchair")
                        .none { msg.contains(it) }
                    when {
                        specQ -> "The $aircraft typically seats up to nine and flies London Luton to Nice " +
                            "without a fuel stop. Those figures are typical for the model, not confirmed " +
                            "for this exact aircraft." to null
                        // While the hold is on, no operator question is queued.
                        operatorHold ->
                            "Thank you. One of the team is looking after this trip personally and will be " +
                                "in touch with you directly." to null
                        else -> {
                            // Safe to assert: this branch needs msg to contain a topic word, and
                            // msg is "" when message is missing.
                            val q = str(req, "message")!!.trim()
                            // Duplicates are matched on option id and the trimmed, case-preserved
                            // text. New questions go first in the list.
                            val already = operatorQuestions.any { it.optionId == focusOption && it.question == q }
                            if (!already) operatorQuestions.add(0, FakeQuestion(focusOption, q, "asked"))
                            (if (already)
                                "That question is already with the operator of this aircraft, so it will not " +
                                    "be sent twice. Their answer will show here and on the option."
                            else
                                "That is one for the operator of this aircraft. Your question is with the " +
                                    "team to put to them, and their answer will show here and on the option.") to null
                        }
                    }
                }
                // The enquiry words are checked before the estimate reply below, so "start",
                // "enquiry" or "book" opens a trip instead of quoting.
                newTripChat && !hasNoTrip(session) && (msg.contains("start") || msg.contains("enquiry") || msg.contains("book")) -> {
                    // Opening an enquiry from chat adds a separate trip; Nice stays.
                    addedTripSessions.add(session)
                    "Done. I've started a new enquiry for London to Geneva on Fri 4 Dec for two. " +
                        "Your Nice trip is unchanged." to ("trip" to getNewTrip())
                }
                newTripChat && !hasNoTrip(session) ->
                    "London to Geneva one way usually sits between **£9,600 and £16,400** for a light jet.\n\n" +
                        "**Shall I start an enquiry?**" to ("estimate" to estimate(null, 9600, 16400))
                // Checked before the no-trip branches, so any session can ask for a proof card.
                msg.startsWith("proof:") -> proofCard(msg.removePrefix("proof:").trim())
                hasNoTrip(session) && (msg.contains("start") || msg.contains("enquiry") || msg.contains("book")) -> {
                    enquiredSessions.add(session)
                    "Done. I've started your enquiry for London to Geneva on Fri 4 Dec for two. " +
                        "A broker checks it before anything goes to an operator." to ("trip" to getNewTrip())
                }
                hasNoTrip(session) && msg.contains("empty") -> {
                    "There are two empty legs from London this week. Each one is a single fixed flight, so " +
                        "the date and time are the operator's." to ("estimate" to buildJsonObject {
                        put("route", "LTN → GVA"); put("passengers", 2); put("price_low", 6800); put("price_high", 9400); put("currency", "GBP")
                        putJsonArray("categories") { addLightJetQuote() }
                    })
                }
                hasNoTrip(session) && (msg.contains("cost") || msg.contains("price")) ->
                    "London to Geneva one way usually sits between **£9,600 and £16,400** for a light jet.\n\n" +
                        "**Shall I start an enquiry?**" to ("estimate" to buildJsonObject {
                        put("route", "LTN → GVA"); put("passengers", 2); put("price_low", 9600); put("price_high", 16400); put("currency", "GBP")
                        putJsonArray("categories") { addLightJetRecommended() }
                    })
                msg.contains("alert me") -> "Done. I will email you when an empty leg is listed on London to Geneva." to ("trip" to getTrip())
                msg.contains("speak to") || msg.contains("talk it through") || msg.contains("call me") ->
                    (if (callFree) "Sophie is free now. You can call her here in the app; your number is not used."
                    else "Every broker is busy just now. You can book a time for Sophie to call you here in the app.") to
                        ("call_offer" to callOfferCard())
                msg.contains("broker") || msg.contains("the team") ->
                    "I've asked the Rentafen team to pick this up. They'll reply here and by email." to
                        ("escalate" to buildJsonObject { put("title", "Passed to the Rentafen team"); put("meta", "Someone from the team will reply to you here or by email.") })
                msg.contains("return") || msg.contains("change") ->
                    "Here's the change before anything is sent to the operator.\n\n**Shall I ask them to confirm?**" to
                        ("change" to buildJsonObject {
                            // The change moves the return leg one day earlier.
                            put("field_label", "Return leg"); put("was", FakeDay.dowShort(FakeDay.RET)); put("now", FakeDay.dowShort(FakeDay.RET - 1))
                            put("line", "Return leg: ${FakeDay.dowShort(FakeDay.RET)} → ${FakeDay.dowShort(FakeDay.RET - 1)}")
                            put("meta", "Same aircraft and crew. The operator confirms the new time first.")
                        })
                msg.contains("price") || msg.contains("cost") ->
                    "Recent quotes for this route sit between **£14,200 to £31,800** one way.\n\n" +
                        "- Light: from £14,200\n- Midsize: **£19,800 to £24,600**\n\n**Does that suit your budget?**" to
                        ("estimate" to buildJsonObject {
                            put("route", "LTN → NCE"); put("passengers", 4); put("price_low", 14200); put("price_high", 31800); put("currency", "GBP"); put("recommended", 1)
                            putJsonArray("categories") { addJetQuotes() }
                        })
                else ->
                    "Plan to arrive at Harrods Aviation, Luton about an hour before wheels up. " +
                        "I'll confirm the exact time once the crew file the flight plan." to ("trip" to getTrip())
            }

            // Each word is sent with a trailing space, so the streamed text ends in a space. The
            // done event carries the exact reply.
            for (w in reply.split(" ")) writeEvent(os, "token", buildJsonObject { put("text", "$w ") })
            if (card != null) writeEvent(os, "card.${card.first}", buildJsonObject {
                put("kind", card.first); put("card", card.second)
            })
            // Turns on a trip are kept in its message history.
            if (turnTrip != null) synchronized(messages) {
                // Only turns with a trip_id are stored. The client text is the raw message, not
                // the lowercased copy.
                messages.add(buildJsonObject {
                    put("id", "m" + UUID.randomUUID()); put("from", "you"); put("kind", "client")
                    put("text", str(req, "message") ?: ""); put("at", Instant.now().toString())
                })
                messages.add(buildJsonObject {
                    put("id", "m" + UUID.randomUUID()); put("from", "rentafen"); put("kind", "agent")
                    put("text", reply); put("at", Instant.now().toString())
                })
            }
            val turnId = UUID.randomUUID().toString()
            // This is set before done is sent, so a reader can see the id before the client does.
            latestTurnId = turnId
            writeEvent(os, "done", buildJsonObject {
                put("turn_id", turnId)
                put("text", reply)
                put("latency_ms", 900)
                // This matches the "alert me" branch above, which is the only one that saves an
                // alert.
                if (msg.contains("alert me")) put("standing_alert_saved", true)
            })
        }
    }

    /**
     * A delay of 0 stops the server at once without waiting for open exchanges to finish.
     */
    override fun close() {
        srv.stop(0)
    }

    /**
     * A null actions list leaves the "actions" key out entirely, unlike an empty list.
     */
    private fun estimate(
        actions: List<String>?,
        lo: Int = 19508,
        hi: Int = 40035,
    ): JsonObject = buildJsonObject {
        put("route", "FAB \u2192 NCE")
        put("passengers", 4)
        put("departure_date", "2026-01-12")
        // The range defaults are 19508 to 40035. The "estlong" card passes 119508 and 240035 to
        // get a wider figure.
        put("price_low", lo)
        put("price_high", hi)
        put("currency", "GBP")
        if (actions != null) {
            // Inside putJsonArray, "this" is the array builder being filled.
            putJsonArray("actions") { addStringItems(actions) }
        }
        putJsonArray("categories") { addEstimateRange(lo, hi) }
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
                put("line", "Departure time: Mon 12 Jan 09:30 → Mon 12 Jan 14:15")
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
                putJsonArray("options") { addProofCards() }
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
        // opPayState is read once so state, eyebrow, title and body all describe the same value,
        // even if another thread changes it while the payload is built.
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
        // A null String here is written as JSON null, so the key exists in every state.
        put("next_line", if (st == "told") "Next: you are booked, and your flight brief follows" else null)
        put("paid_label", "I've paid")
        // The paid note is only offered while payment is due and the trip is not on hold. After
        // "told" or "confirmed" it can't be sent again.
        put("can_note_paid", st == "due" && !opPayHold)
        put("open_agreement_label", "Open agreement")
        put(
            "safety",
            "If you are ever asked to pay somewhere new or different, call us on a number you already know before paying."
        )
        put("hold", opPayHold)
        put(
            "hold_notice",
            if (opPayHold) "The Rentafen team is looking after this trip personally and will be in touch." else null
        )
        putJsonObject("sheet") { fillPayScreen() }
        put("status_check", "app_operator_payment_screen")
    }

    internal fun fakePayments(): JsonObject = buildJsonObject {
        // landed overrides journeyStage, and a null stage counts as booked. A stage missing from
        // JOURNEY_STAGES gives index -1, so it lands in the hidden-money branch whenever "fee" is
        // in the list.
        val stage = if (landed) "landed" else journeyStage ?: "booked"
        val idx = JOURNEY_STAGES.indexOf(stage)
        put("trip_id", tripId)
        // Before the fee stage the payload carries only trip_id, money_visible and nothing_due,
        // with no "v" or ledger fields.
        if (idx < JOURNEY_STAGES.indexOf("fee")) {
            put("money_visible", false)
            put("nothing_due", true)
        } else {
            // The deposit counts as paid if the fee was paid, or if the journey is past the fee
            // stage whatever feeState holds.
            val paid = feeState == "paid" || idx > JOURNEY_STAGES.indexOf("fee")
            val signed = idx >= JOURNEY_STAGES.indexOf("signed")
            val refund = fakeRefund()
            // pay stays null until the signed stage, which keeps the balance_* states out of reach
            // before then.
            val pay = if (signed) opPayState else null
            put("v", 1)
            put("marker", "RENTAFEN-TRIP-PAYMENTS-LEDGER-2026-11-22")
            put("money_visible", true)
            put("title", "Payments")
            // Branch order matters: any refund wins over operator payment, and operator payment
            // wins over the deposit. So a signed trip never reports deposit_paid.
            put(
                "state",
                when {
                    refund != null -> if (refund.str("tone") == "done") "refunded" else "refunding"
                    pay == "confirmed" -> "balance_confirmed"
                    pay == "told" -> "balance_told"
                    pay != null -> "balance_due"
                    paid -> "deposit_paid"
                    else -> "deposit_due"
                }
            )
            putJsonObject("total") { fillPayments() }
            putJsonObject("deposit") { depositRow(paid, this) }
            // this@FakeRentafenServer is needed because a bare "this" inside the builder lambda is
            // the JsonObjectBuilder.
            putJsonObject("balance") { balanceRow(pay, this) }
            // The refund key is always present: the refund object, or JSON null.
            put("refund", refund ?: JsonNull)
            put("receipts_title", "Receipts")
            putJsonArray("receipts") { documentRows(paid, signed, pay, refund, this) }
            put("hold", opPayHold)
            put("status_check", "app_payments_screen")
        }
    }

    private fun fakeFeeScreen(): JsonObject = buildJsonObject {
        // A null feeState is reported as not_invoiced, and that also picks the not-invoiced
        // explain text.
        val st = feeState ?: "not_invoiced"
        put("v", 1)
        put("trip_id", tripId)
        put("state", st)
        put("paid", st == "paid")
        put("title", "Deposit")
        put("invoice_number", "VJ-2611-048")
        putJsonArray("lines") { feeRows(this) }
        put(
            "explain",
            when (st) {
                "due" -> "Part of your quoted price, never added to it. Your deposit is paid first and releases your contract with the operator; the balance then goes straight to the operator, so your money for the flight never passes through us."
                "paid" -> ""
                else -> "Part of your quoted price, never added to it. Your deposit is invoiced once your booking is confirmed and is paid first; the balance then goes straight to the operator, so your money for the flight never passes through us."
            }
        )
        putJsonObject("pay") { walletFields(st, this) }
        put(
            "safety",
            "If you are ever asked to pay somewhere new or different, call us on a number you already know before paying."
        )
        // The receipt key is always present; it holds a receipt only once the fee is paid.
        if (st == "paid") {
            putJsonObject("receipt") { paidFields(this) }
        } else {
            put("receipt", JsonNull)
        }
        put("status_check", "app_fee_screen")
    }

    // The refund tracker, shown only once a refund is under way and signed.
    internal fun fakeRefund(): JsonObject? {
        val st = refundState ?: return null
        if (!refundSigned) return null
        // Split at the first underscore, so "btc_address" gives method "btc" and phase "address".
        // With no underscore, both halves are the whole string.
        val method = st.substringBefore('_')
        val phase = st.substringAfter('_')
        val btc = method == "btc"
        val amount = if (btc) "£1,155.60" else "£1,284"
        val arrived = phase == "arrived"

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
        // "received" and "pending" both report as "pending", and "address" becomes
        // "pending_address". Any other phase, such as "sent" or "arrived", passes through
        // unchanged.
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

            // The cancellation step always comes first and is dated one day back.
            steps += refundStep("cancelled", "done", "Flight cancelled by the operator", FakeDay.dm(-1))

            // Only a Bitcoin refund needs an address from the traveller.
            if (btc) {
                // A Bitcoin refund past the address phase shows this step as done.
                steps += if (phase == "address") refundStep(
                    "address",
                    "current",
                    "Tell us where to send it",
                    "A Bitcoin address of yours; sent at the rate on the day",
                ) else refundStep("address", "done", "Tell us where to send it", "Address received")
            }

            // Any phase not listed here, including "received" and "pending", shows the sent step
            // as current but not yet sent.
            steps += when (phase) {
                "address" -> refundStep("sent", "todo", "Sent", "")
                "arrived" -> refundStep("sent", "done", sentTitle, FakeDay.dm(0))
                "sent" -> refundStep("sent", "current", sentTitle, "Sent ${FakeDay.dm(0)} · $arrival")
                else -> refundStep(
                    "sent",
                    "current",
                    if (btc) "Sent" else "Refund to be sent",
                    "Being sent · $arrival once sent",
                )
            }

            steps += if (arrived) {
                refundStep(
                    "arrived",
                    "done",
                    "Arrived",
                    FakeDay.dm(0),
                )
            } else {
                refundStep(
                    "arrived",
                    "todo",
                    "Arrived",
                    if (btc) "We will tell you when it confirms" else "We will tell you when your bank confirms it",
                )
            }

            put("steps", JsonArray(steps))

            // Arrived is checked first, so the receipt button takes precedence over the address
            // button.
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
     * A missing stage counts as "booked", and landing overrides any stage, as in cancelExit. The
     * stages here are the ones that offer cancel there.
     */
    private fun changeBooked(): Boolean = !landed && !enquiryWithdrawn && (
        journeyStage ?: "booked"
        ) in setOf("booked", "agreement", "pre_flight", "signed")

    // A request still with the team or operator, or one already approved, blocks a new one.
    private fun changeBlocksNew(): Boolean = changeStatus == "sent" || changeStatus == "with_operator" || (changeStatus == "answered" && changeCan != false)

    /**
     * The trip's current value for each kind, or null for kinds that have none.
     */
    private fun changeNow(kind: String): String? = when (kind) {
        "date" -> FakeDay.iso(FakeDay.DEP)
        "time" -> "09:30"
        "passengers" -> "4"
        else -> null
    }

    private fun changeValueError(kind: String, raw: String): String? {
        // Times must be 24-hour with two-digit hours: "09:30" passes, while "9:30" and "24:00" do
        // not.
        return when (kind) {
            "date" -> {
                // Only ISO dates in the form yyyy-MM-dd parse. Anything else gives the
                // choose-a-date message rather than throwing.
                val day = runCatching { java.time.LocalDate.parse(raw) }.getOrNull()
                when {
                    day == null -> "please choose a date"
                    // Today is taken in UTC, so near midnight the earliest accepted day can differ
                    // from the traveller's local date.
                    day < java.time.LocalDate.now(java.time.ZoneOffset.UTC) -> "please choose a date from today onwards"
                    else -> null
                }
            }

            "time" -> if (Regex("^([01]\\d|2[0-3]):[0-5]\\d$").matches(raw)) null else "please choose a time, for example 11:00"

            "passengers" -> {
                val n = raw.toIntOrNull()
                // Both bounds are inclusive, and non-numeric input fails the same way as
                // out-of-range input.
                if (n != null && n in 1..19) null else "please choose between 1 and 19 passengers"
            }

            else -> if (raw.isNotBlank()) null else "please say what you would like to change"
        }
    }

    /**
     * Dates show as English weekday, day and short month. A value that does not parse is shown as
     * given.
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
            putJsonArray("kinds") { changeChips(this) }
            put("default_kind", "time")
            put("note_label", "Anything to add")
            put("note_placeholder", "optional")
            put("note_max_chars", 500)
            put("send_label", "Send to the team")
            put(
                "sent_line",
                "The team has your request. We will ask the operator and come back with yes or no, and " +
                    "any price difference. Your trip stays as it is until you agree.",
            )
        }
    }

    /**
     * The trip-status change-request card, derived from the same flat state the sheet
     * reads (so the two cannot disagree). Null when no request has been made or it was withdrawn.
     */
    private fun changeCard(): JsonObject? {
        val st = changeStatus ?: return null
        if (st == "withdrawn") return null                 // a withdrawn request shows no card
        val kind = changeKind
        // For "other", the note is the whole summary. For other kinds, whichever of current and
        // requested are set are joined with an arrow. The result is empty when neither is set.
        val fromTo = if (kind == "other") changeNote ?: "Something else"
            else listOfNotNull(
                changeCurrent?.let { changeShow(kind, it) },
                changeRequested?.let { changeShow(kind, it) },
            ).joinToString(" → ")
        // The operator's answer wins over the requested value. A value that changeShow cannot
        // render becomes an empty string, so the head still reads.
        val answer = if (kind == "other") changeAnswer ?: fromTo
            else (changeAnswer ?: changeRequested)?.let { changeShow(kind, it) } ?: ""
        // The keep label names the current value only for typed kinds that have one.
        val keep = changeCurrent?.takeIf { kind != "other" }?.let { "Keep ${changeShow(kind, it)}" } ?: "Keep things as they are"
        val noun = when (kind) {
            "date" -> "date"; "time" -> "time"; "passengers" -> "number of passengers"
            else -> "change"
        }
        return buildJsonObject {
            put("request_id", "cr-fake-1"); put("kind", kind); put("status", st); put("from_to", fromTo)
            put("note", changeNote); put("marker", "RENTAFEN-CHANGE-REQUEST-2026-11-22")
            when {
                st == "sent" || st == "with_operator" -> {
                    put("head", "Change requested · $fromTo")
                    putJsonArray("steps") { operatorSteps(st, this) }
                    putJsonArray("actions") { withdrawButton(this) }
                }
                // This check must stay before the plain "answered" branch. A changeCan of false or
                // null falls through to the "cannot" wording.
                st == "answered" && changeCan == true -> {
                    put("head", if (kind == "other") "The operator can make this change" else "The operator can do $answer")
                    val diff = changeDiff
                    // A difference under £0.5 either way counts as no change. Otherwise it is
                    // rounded and shown without a sign, with the default locale's grouping. For
                    // example, -1234.6 gives "The price comes down by £1,235, all in."
                    val price = if (diff == null || kotlin.math.abs(diff) < 0.5) "No change to the price."
                        else (if (diff > 0) "The price goes up" else "The price comes down") +
                            " by £${String.format("%,d", kotlin.math.abs(kotlin.math.round(diff)).toLong())}, all in."
                    put("body", "$price The operator updates your contract; nothing changes until you agree.")
                    // A null difference is written as JSON null, not as 0.
                    put("price_difference_all_in", diff); put("currency", "GBP")
                    putJsonArray("actions") { addAgreeAndKeepButtons(kind, keep, this) }
                }
                st == "answered" -> {
                    put("head", if (kind == "other") "The operator cannot make this change" else "The operator cannot do $answer")
                    put("body", "Your trip stays as it is. You can ask for something else.")
                    putJsonArray("actions") { addRequestSomethingElse(this) }
                }
                // This check must stay before the plain "agreed" branch, or an applied change
                // would keep showing as still being updated.
                st == "agreed" && changeApplied -> {
                    put("head", "Your trip is updated · $answer")
                    put("body", "The operator has updated your contract.")
                    putJsonArray("actions") { addNoButtons(this) }
                }
                st == "agreed" -> {
                    put("head", "Change agreed · $answer")
                    put("body", "The operator is updating your contract. Your trip shows the new $noun once it is done.")
                    putJsonArray("actions") { addNoExtraButtons(this) }
                }
                else -> {
                    put("head", "Your trip stays as it is"); put("body", "You kept your booking unchanged.")
                    putJsonArray("actions") { addRequestSomethingElseAlone(this) }
                }
            }
        }
    }

    /**
     * The full trip-status change block: the change sheet or null, the change-request card or
     * null, and a hold notice. All derived from the SAME flat state, so driving the flow
     * updates both at once consistently.
     */
    private fun changeBlock(): JsonObject = buildJsonObject {
        put("trip_id", tripId)
        // The sheet and card are read from the same fields in one pass, so one response never
        // mixes states.
        put("sheet", changeSheet() ?: JsonNull)
        put("card", changeCard() ?: JsonNull)
        // The hold notice is explicitly null, not left out, when no hold is set.
        put("hold_notice", if (changeHold) JsonPrimitive(HOLD_NOTICE) else JsonNull)
        put("marker", "RENTAFEN-CHANGE-REQUEST-2026-11-22")
    }

    /**
     * A traveller cancellation/withdrawal screen, derived from the booking's state. Honours
     * [cancelHold], a sent cancellation request and a withdrawn enquiry.
     */
    private fun cancelScreen(): JsonObject = buildJsonObject {
        val exit = cancelExit()
        put("v", 1); put("trip_id", tripId); put("exit", exit)
        put("route_label", "London Luton → Nice")
        // The hold overrides everything. Even with an exit or a sent request, the screen is
        // unavailable and shows no terms, request or withdraw block.
        if (cancelHold) {
            put("hold", true); put("hold_notice", HOLD_NOTICE); put("available", false)
        } else {
            put("hold", false)
            // available when there's an exit block OR a cancellation request exists.
            put("available", exit != null || cancelRequested)
            if (exit == "cancel") putJsonObject("cancel") { addCancelPanelFields(this) }
            if (cancelRequested) putJsonObject("request") { addCancelRequestedFields(this) }
            // The withdraw block appears when the exit is "withdraw" or once a withdrawal has been
            // sent, even if the exit is something else.
            if (exit == "withdraw" || enquiryWithdrawn) putJsonObject("withdraw") { addWithdrawFields(this) }
        }
    }

    private fun compareCardRowsArray(rows: List<String>, o: JsonArrayBuilder) {
        for (r in rows) o.add(JsonPrimitive(r))
    }
    private fun compareCardSharedArray(
        shared: List<String>,
        labels: Map<String, String>,
        opts: List<Pair<List<Any?>, JsonObject>>,
        server: FakeRentafenServer,
        o: JsonArrayBuilder,
 ) {
        for (r in shared) o.add(
            buildJsonObject {
                put("row", r)
                put("label", labels[r].orEmpty())
                // Shared rows read only the first option's value, which assumes every option has
                // the same value there. This throws when opts is empty.
                put("text", compareCardCell(server, opts.first().first, r))
            },
        )
    }
    private fun compareCardRowLabels(rows: List<String>, labels: Map<String, String>, o: JsonObjectBuilder) {
        for (r in rows) o.put(r, labels[r].orEmpty())
    }
    private fun compareCardColumns(
        opts: List<Pair<List<Any?>, JsonObject>>,
        rows: List<String>,
        server: FakeRentafenServer,
        o: JsonArrayBuilder,
 ) {
        for ((f, oj) in opts) {
            o.add(
                buildJsonObject {
                    // Element 0 is the option id and element 1 is the label; both must be Strings
                    // or the cast throws.
                    put("option_id", f[0] as String)
                    put("label", f[1] as String)
                    // A missing or null "recommended" counts as false.
                    put("recommended", bool(oj, "recommended") == true)
                    put("recommended_reason", str(oj, "recommended_reason"))
                    putJsonObject("cells") { compareCardColumnCells(rows, f, server, this) }
                },
            )
        }
    }
    private fun compareCardBestByRow(opts: List<Pair<List<Any?>, JsonObject>>, server: FakeRentafenServer, o: JsonObjectBuilder) {
        // Passing true makes the lowest value win, which applies to price and flight time; every
        // other row favours the highest value.
        compareCardBestOf(opts, { compareCardPriceValue(it) }, true)?.let { o.put("price", it) }
        compareCardBestOf(opts, { compareCardFlightTimeValue(it) }, true)?.let { o.put("flight_time", it) }
        compareCardBestOf(opts, { compareCardSeatsValue(it) }, false)?.let { o.put("seats", it) }
        compareCardBestOf(opts, { compareCardCabinHeightValue(it) }, false)?.let { o.put("cabin_height", it) }
        compareCardBestOf(opts, { compareCardBaggageValue(it) }, false)?.let { o.put("baggage", it) }
        compareCardBestOf(opts, { compareCardAgeValue(it) }, false)?.let { o.put("age", it) }
        compareCardBestOf(opts, { compareCardRangeValue(server, it) }, false)?.let { o.put("range", it) }
        compareCardBestOf(opts, { compareCardCruiseSpeedValue(server, it) }, false)?.let { o.put("cruise_speed", it) }
    }
    private fun compareCardQuestions(o: JsonArrayBuilder) {
        for (q in listOf("Which has more legroom?", "Can we bring skis?", "Is catering included?")) {
            o.add(JsonPrimitive(q))
        }
    }
    private fun compareCardOptionValues(opts: List<Pair<List<Any?>, JsonObject>>, o: JsonArrayBuilder) {
        for ((_, oj) in opts) o.add(oj)
    }
    private fun compareCardRoot(
        rows: List<String>,
        shared: List<String>,
        labels: Map<String, String>,
        opts: List<Pair<List<Any?>, JsonObject>>,
        server: FakeRentafenServer,
        o: JsonObjectBuilder,
 ) {
        o.put("v", 3)
        o.putJsonArray("rows") { compareCardRowsArray(rows, this) }

        o.putJsonArray("shared") { compareCardSharedArray(shared, labels, opts, server, this) }

        o.putJsonObject("row_labels") { compareCardRowLabels(rows, labels, this) }

        o.putJsonArray("columns") { compareCardColumns(opts, rows, server, this) }

        o.putJsonObject("best_by_row") { compareCardBestByRow(opts, server, this) }
    }
    /**
     * Maps one spec row to display text for one option; f[10] holds minutes, so 125 becomes "2h
     * 05m". Range uses Locale.UK grouping, so 3500 becomes "3,500 nm", but the decimal rows use
     * the default locale. Range and cruise speed are null when the model at f[2] has no figures.
     */
    private fun compareCardCell(server: FakeRentafenServer, f: List<Any?>, r: String): String? = when (r) {
            "flight_time" -> { val m = f[10] as Int; "${m / 60}h ${(m % 60).toString().padStart(2, '0')}m" }
            "aircraft" -> "${f[1]} · ${(f[3] as String).replace('_', ' ')}"
            "stops" -> server.stopsText(f)
            "seats" -> "${f[6]}"
            "age" -> (f[5] as String?)?.let { "${f[4]} · $it" } ?: "${f[4]}"
            "range" -> server.FAKE_MODEL_FIGURES[f[2]]?.first?.let { "%,d nm".format(Locale.UK, it) }
            "cruise_speed" -> server.FAKE_MODEL_FIGURES[f[2]]?.second?.let { "$it kts" }
            "cabin_height" -> "%.2f m".format(f[11] as Double)
            "baggage" -> "%.1f m³".format(f[12] as Double)
            "included" -> (f[13] as List<*>).joinToString(", ")
            "held_until" -> f[8] as String
            "price" -> money((f[7] as Int).toDouble(), "GBP")
            "photo" -> null
            else -> null
        }
    // Option id with the single best value for the row; null when several options tie.
    private fun compareCardBestOf(opts: List<Pair<List<Any?>, JsonObject>>, sel: (List<Any?>) -> Double, low: Boolean): String? {
        // minOf and maxOf throw NoSuchElementException when opts is empty, so callers need at
        // least one option.
        val vs = opts.map { val f = it.first; (f[0] as String) to sel(f) }
        val b = if (low) vs.minOf { it.second } else vs.maxOf { it.second }
        // singleOrNull gives null on a tie, so no option is marked best when two share the value.
        return vs.filter { it.second == b }.singleOrNull()?.first
    }
    /**
     * Keeps the first character and stars out the rest, so "Smith" becomes "S****"; an empty
     * string stays empty.
     */
    private fun travellerJsonMask(w: String) = (w.take(1) + "*".repeat((w.length - 1).coerceAtLeast(0)))
    /**
     * When base is true, saved is never consulted.
     */
    private fun travellerJsonHas(saved: Map<String, String?>, f: String, base: Boolean) = base || saved.containsKey(f)
    private fun travellerJsonMissing(missing: List<String>, arr: JsonArrayBuilder) {
        for (m in missing) { arr.add(JsonPrimitive(m)) }
    }
        /** One checklist row; returns whether the row was added. */
        private fun checklistJsonRow(
            arr: JsonArrayBuilder,
            key: String,
            title: String,
            state: String,
            detail: String,
            holder: String? = null,
            action: String? = null,
            label: String? = null,
 ): Boolean {
            // Null holder, action or label are written as JSON null rather than being left out.
            return arr.add(buildJsonObject {
                put("key", key)
                put("title", title)
                put("state", state)
                put("detail", detail)
                put("holder", holder)
                put("action", action)
                put("action_label", label)
            })
        }

    companion object {
        private const val HOLD_NOTICE = "The Rentafen team is looking after this trip personally and will be in touch."

        private fun editSheetRows(booked: Boolean, stageLock: String?): JsonArray = buildJsonArray {
            // The route always carries its own lock, whatever stageLock says, so it is never
            // editable.
            add(
                editSheetField(
                    key = "route", label = "Route", tap = "route",
                    display = if (booked) "LTN to NCE" else "LTN to GVA", input = "route",
                    lock = "A different route is a new trip. Use New trip.",
                )
            )
            add(
                editSheetField(
                    key = "departure_date", label = "Departure date", tap = "departure date",
                    display = if (booked) FakeDay.dowLong(FakeDay.DEP) else FakeDay.dowLong(FakeDay.DEP + 31),
                    input = "date", lock = stageLock,
                )
            )
            add(
                editSheetField(
                    key = "return_date", label = "Return date", tap = "return date",
                    display = if (booked) FakeDay.dowLong(FakeDay.RET) else null,
                    input = "date", lock = stageLock ?: "One way. Ask rentafen to add a return.",
                )
            )
            add(
                editSheetField(
                    key = "passengers", label = "Passengers", tap = "passengers",
                    display = if (booked) "4" else "2", input = "number", lock = stageLock,
                )
            )
            add(
                editSheetField(
                    key = "aircraft_category", label = "Aircraft", tap = "aircraft",
                    display = if (booked) "Midsize Jet" else "Light Jet",
                    input = "choice", lock = stageLock,
                )
            )
            add(
                editSheetField(
                    key = "special_requests", label = "Special requests", tap = "special requests",
                    display = null, input = "text", lock = stageLock,
                )
            )
        }

        private fun editSheetField(
            key: String,
            label: String,
            tap: String,
            display: String?,
            input: String,
            lock: String?,
        ): JsonObject = buildJsonObject {
            put("key", key)
            put("label", label)
            put("display", display)
            put("input", input)
            // A field is editable exactly when it has no lock text; the lock text is the reason
            // shown for it.
            put("editable", lock == null)
            put("lock", lock)
            // Ends in "to " so the new value can be appended, e.g. "Change my trip: passengers to
            // 3".
            put("change_message", "Change my trip: $tap to ")
        }

        private fun callOfferCardButtons(server: FakeRentafenServer): JsonArray = buildJsonArray {
            // When a call is free, "Call now" comes first and takes the voice style, pushing "Book
            // a time" to secondary.
            if (server.callFree) {
                add(buildJsonObject {
                    put("id", "call_now")
                    put("label", "Call now")
                    put("style", "voice")
                })
            }
            add(buildJsonObject {
                put("id", "book")
                put("label", "Book a time")
                put("style", if (server.callFree) "secondary" else "voice")
            })
        }

        private fun contextJsonEmpty(): JsonObject = buildJsonObject { }

        private fun contextJsonEmptyArray(): JsonArray = buildJsonArray { }

        private fun contextJsonDesk(desk: Boolean, server: FakeRentafenServer): JsonObject = buildJsonObject {
            put("desk", desk)
            // Without a desk, desk_shift is "none" and the agent name is null, so the keys are
            // always present.
            put("desk_shift", if (desk) server.deskShift else "none")
            if (desk) put("desk_agent_name", "Sam") else put("desk_agent_name", JsonNull)
        }

        private fun profileJsonPrefs(server: FakeRentafenServer): JsonObject = buildJsonObject {
            // Sorted by key so the output order is stable; ConcurrentHashMap gives no iteration
            // order.
            server.profilePrefs.entries.sortedBy { it.key }.forEach { (k, v) -> put(k, v) }
        }

        private fun profileJsonDefaults(): JsonObject = buildJsonObject {
            put("travels_with_pets", "no")
            put("appearance_warmth", "default")
        }

        private fun profileJsonAccount(server: FakeRentafenServer): JsonObject = buildJsonObject {
            put("on_file", server.passportOnFile)
            put("trip_id", server.tripId)
            put("manage_in", "wallet")
        }

        // Reads the value of key k from query string q and URL-decodes it; null when absent.
        private fun lookupQueryParam(q: String, k: String): String? =
            Regex("""(?:^|&)$k=([^&]*)""").find(q)?.groupValues?.get(1)?.let { java.net.URLDecoder.decode(it, "UTF-8") }

        private fun pushPayloadBody(server: FakeRentafenServer, type: String): JsonObject = buildJsonObject {
            // An empty token is sent when none is registered, so the field is never missing.
            put("token", server.pushToken ?: "")
            putJsonObject("data") {
                put("type", type)
                put("trip_id", server.tripId)
            }
            putJsonObject("android") {
                put("priority", "HIGH")
                // 3600 seconds keeps the message for one hour.
                put("ttl", "3600s")
            }
        }

        private fun tripHeroUrls(server: FakeRentafenServer): JsonArray = buildJsonArray {
            add(JsonPrimitive("${server.base}/api/v1/trip-hero/NCE"))
            add(JsonPrimitive("${server.base}/api/v1/trip-hero/default"))
        }

        private fun tripOptionsReady(key: String, server: FakeRentafenServer): JsonArray = buildJsonArray {
            // Empty for every summary key except "options".
            if (key == "options") {
                add(buildJsonObject {
                    put("key", "options_ready")
                    put("count", server.optionCount)
                })
            }
        }

        private fun tripChosenState(state: String, server: FakeRentafenServer): JsonObject = buildJsonObject {
            put("state", state)
            put("option_id", server.chosenOptionId)
            // the letter follows the chosen option's position among the fixtures
            val letterIndex = server.optionFixtures.indexOfFirst { it[0] == server.chosenOptionId }
            // Position among the fixtures maps to a letter: index 0 gives "A" and index 2 gives
            // "C".
            put("option_letter", ('A' + letterIndex).toString())
            // The 600-second undo window and can_undo apply only while pending; other states
            // report 0 and false.
            put("undo_seconds_left", if (state == "pending") 600 else 0)
            put("can_undo", state == "pending")
            put("can_withdraw", server.withdrawAllowed)
        }

        private fun tripSummary(
            key: String,
            eyebrow: String,
            title: String,
            body: String,
            action: String?,
            server: FakeRentafenServer,
        ): JsonObject = buildJsonObject {
            put("key", key)
            put("eyebrow", eyebrow)
            put("title", title)
            put("body", body)
            put("meta", if (key == "searching") "2 options in so far · we will tell you when they are ready" else null)
            put("action", action)
            // Null when there is no action or the action has no entry in the label map.
            put("action_label", action?.let { server.FAKE_ACTION_LABEL[it] })
            if (key == "options") {
                put("sub_line",
                    "${server.optionCount} ${if (server.optionCount == 1) "option" else "options"} · our pick first · all-in prices for the whole aircraft")
                put("next_line", "Next: pick one and we ask the operator to confirm it. Nothing is booked.")
                put("option_action_label", "Request confirmation")
            }
            if (key == "chosen") {
                // the operator's answer, when there is one, replaces eyebrow, title and body
                server.fakeOperatorAnswer()?.let { echo ->
                    put("eyebrow", echo["eyebrow"]!!)
                    put("title", echo["title"]!!)
                    put("body", echo["body"]!!)
                }
            }
        }

        private fun tripTextClients(answer: String): JsonObject = buildJsonObject {
            put("clients", true)
            put("text", answer)
        }

        private fun tripClientsLabel(clients: Boolean, label: String?): JsonObject = buildJsonObject {
            put("clients", clients)
            // A label of "Book a time" gives "Over to you: book a time"; an empty label gives
            // "Over to you: ".
            val text = when {
                !clients -> "Nothing for you to do now"
                label != null -> {
                    // lowercase the first letter, then prefix
                    val lower = if (label.isEmpty()) label else label[0].lowercase() + label.substring(1)
                    "Over to you: $lower"
                }
                else -> "Over to you"
            }
            put("text", text)
        }

        private fun tripDepositCard(): JsonObject = buildJsonObject {
            put("eyebrow", "Deposit")
            put("title", "Your aircraft is confirmed")
            put(
                "body",
                "Next is your deposit of £1,284, part of your £18,400 quoted price, not an extra. Paying it releases your agreement to read and sign.",
            )
            // This amount must match the deposit in the body; change both together.
            put("pay_label", "Pay £1,284")
            put("question_label", "What it covers")
            put("question_words", "What is the deposit for?")
        }
    }

    private fun tripHeroDestination(server: FakeRentafenServer, builder: JsonObjectBuilder) {
        builder.put("url", "${server.base}/api/v1/trip-hero/NCE")
        builder.put("source", "destination")
        builder.put("alt", "Nice seafront with a private jet")
    }

    private fun tripHeroTail(server: FakeRentafenServer, builder: JsonObjectBuilder) {
        // Photo index 0 is the lead image. The fallback URLs follow in case it fails to load.
        builder.put("url", "${server.base}/api/v1/aircraft/${server.tailAircraftId}/photo/0")
        builder.put("source", "tail")
        builder.put("fallback_urls", tripHeroUrls(server))
    }

    /**
     * The trip hero: the journey stage, the next step, the client's turn, the
     * status line and the agreement.
     */
    private fun tripHeroBody(server: FakeRentafenServer, builder: JsonObjectBuilder) {
        // Landed takes precedence over any journey stage, so a landed trip carries no stage index,
        // next action, badges or counts.
        if (server.landed) {
            builder.put("stage", "landed")
            builder.put("label", "flown")
        } else server.journeyStage?.let { js ->
            builder.put("stage", js)
            // indexOf gives -1 for a stage that is not in JOURNEY_STAGES.
            builder.put("stage_index", JOURNEY_STAGES.indexOf(js))
            // The secure label wins over the stage label while a secure block is in progress, or
            // once the fee is paid at the chosen stage. Otherwise a stage with no label entry
            // falls back to its raw name.
            builder.put("label", if (server.secureState != null || (js == "chosen" && server.feeState == "paid")) "Secure your flight" else (server.JOURNEY_LABELS[js] ?: js))
            // The secure block, while the flight is being secured.
            server.secureState?.let {
                builder.put("secure", server.fakeSecure(it))
            }
            builder.put("next_action", server.fakeNextAction(js))
            builder.put("badges", tripOptionsReady(js, server))
            // While searching, the count is always 2, whatever optionCount holds.
            builder.put("options_count", if (js == "searching") 2 else server.optionCount)
            // The shortlist count is non-zero only at the options stage.
            builder.put("shortlisted_count", if (js == "options") server.optionCount else 0)
            builder.put("may_say_signed", false)
            builder.put("money_visible", server.fakeMoneyVisible(js))
        }
        server.chosenState?.let { cs ->
            builder.put("confirmation", tripChosenState(cs, server))
        }
        // Landed overrides the journey stage here too, so a landed trip gets the landed next step
        // even when the journey stage is null.
        val oStage = if (server.landed) "landed" else server.journeyStage
        if (oStage != null) {
            // A stage with no entry in the table gets no next_step block.
            server.FAKE_NEXT_STEP[oStage]?.let { (title, body0, action0) ->
                // Before the flight with a passport still missing, the step
                // points at passports instead.
                val pre = oStage == "pre_flight" && !server.passportOnFile
                val action = if (pre) "passports" else action0
                // The options body is built at read time to say how many were
                // found, the number as a word.
                val body: String = if (!pre) {
                    if (oStage == "options") {
                        val numbers = countWord(server.optionCount)

                        // Sentence case by hand.
                        val cap = if (numbers.isNotEmpty()) numbers[0].uppercase(Locale.ROOT) + numbers.substring(1) else numbers

                        "$cap aircraft, our pick first, each at an all-in price for the whole aircraft."
                    } else body0
                } else "It has where to meet and what to bring. Passports are still needed for everyone flying, so please add them before you go."

                builder.put("next_step",
                    tripSummary(
                        key = oStage,
                        eyebrow = if (oStage == "searching") "Finding your options" else (if (oStage == "options") "Options ready" else "What happens next"),
                        title = title,
                        body = body,
                        action = action,
                        server = server,
                    ))
            }
        }
        // The operator's answer, once a flight is chosen.
        if (!server.landed && server.journeyStage == "chosen") {
            // This lookup runs again for the turn below, under the same conditions: not landed and
            // at the chosen stage.
            server.fakeOperatorAnswer()?.let {

                builder.put("operator_answer", it)
            }
        }
        if (!server.landed) {
            // The client's turn: what they owe next, if anything.
            val oStage = server.journeyStage

            if (oStage != null) {

                val na = server.fakeNextAction(oStage)

                // At the signed stage the client owes a payment even when there is no next action,
                // so the turn is theirs and gets its own label.
                val clients = na != null || oStage == "signed"
                val lbl = if (oStage == "signed")
                            "Pay the operator" else if (na != null) server.FAKE_ACTION_LABEL[na] else null
                // An operator's answer, when there is one, makes the turn.
                val ans = if (oStage == "chosen") {
                    server.fakeOperatorAnswer()?.get("turn_text")?.jsonPrimitive?.contentOrNull

                } else null

                // The operator's answer replaces the fallback turn, so its turn text wins over the
                // action label.
                if (ans != null) {

                    builder.put("turn", tripTextClients(ans))
                } else {
                    builder.put("turn", tripClientsLabel(clients, lbl))
                }
            }
        }
        // Only one "turn" is ever written: the block above is skipped when landed. With no stage
        // and not landed, there is no turn at all.
        if (server.landed) {
            // Landed: nothing for the client to do.
            builder.putJsonObject("turn") {
                put("clients", false)
                put("text", "Nothing for you to do now")
            }
        }
        // When the status line is turned off, no status line is sent, even when a stage is set.
        if (!server.noStatusLine) {
            val stState = if (server.landed) "landed" else server.journeyStage
            if (stState != null) {

                builder.put("status_line", server.fakeStatusLine(stState))
            }
        }
        // The agreement, shown only at its own stages or before any stage.
        server.agreementState?.let { ast ->

            val aStage = server.journeyStage

            // The agreement shows only before any stage or at one of its own stages. At any other
            // stage it is dropped, even though the agreement state is set.
            val ast2 = if (aStage == null || aStage in server.AGREEMENT_STAGES) ast else null
            if (ast2 != null) {

                builder.putJsonObject("agreement") {
                    put("state", ast2)
                    put("fee_due", server.agreementFeeDue)
                    // Signing and adding a signed copy are both offered only when ready. Saying
                    // signed is allowed only once signed.
                    put("can_sign", ast2 == "ready")
                    put("can_add_signed_copy", ast2 == "ready")
                    put("may_say_signed", ast2 == "signed")

                    // The fee card appears only while the agreement is being prepared with a fee
                    // still due.
                    if (server.agreementFeeDue && ast2 == "preparing") {
                        put("fee_card", tripDepositCard())
                    }
                }
            }
        }
    }

    private fun fakeSecureDepositNotes(array: JsonArrayBuilder) {
        // The deposit and total amounts are fixed text. The £1,284 here must match the pay buttons
        // and the paid notes.
        array.add(JsonPrimitive("Your deposit is part of your \u00a318,400, not added to it. It is refunded in full if the operator cancels or the flight does not operate."))
        array.add(JsonPrimitive("When it is paid, we release your contract with the operator to you here, to read and sign."))
    }

    private fun fakeSecureWalletButtons(server: FakeRentafenServer, array: JsonArrayBuilder) {
        // The three pay buttons share one action. The wallet ones differ only by platform, and the
        // card button has none.
        array.add(server.secureButton("Pay \u00a31,284 with Apple Pay", "pay_fee", "primary", method = "wallet", platform = "ios"))
        array.add(server.secureButton("Pay \u00a31,284 with Google Pay", "pay_fee", "primary", method = "wallet", platform = "android"))
        array.add(server.secureButton("Pay \u00a31,284 by card", "pay_fee", "secondary", method = "card"))
    }

    private fun fakeSecureBankTransfer(builder: JsonObjectBuilder) {
        builder.put("lead", "Prefer a bank transfer?")
        builder.put("text", "Our bank details are on your invoice")
        builder.put("action", "open_invoice")
    }

    private fun fakeSecurePaidNotes(array: JsonArrayBuilder) {
        array.add(JsonPrimitive(
            "Thank you, \u00a31,284 received on ${FakeDay.dm(0)}. " +
                "Your flight is now with Canary Air Charter, who is putting the contract in your name."))
        array.add(JsonPrimitive(
            "It appears here to read and sign as soon as it is ready. " +
                "We will let you know; there is nothing to do until then."))
    }

    private fun fakeSecureReceiptButton(server: FakeRentafenServer, array: JsonArrayBuilder) {
        array.add(server.secureButton("Save deposit receipt (PDF)", "fee_receipt", "secondary"))
    }

    private fun fakeSecureContractReady(array: JsonArrayBuilder) {
        array.add(JsonPrimitive(
            "Your contract with Canary Air Charter is ready. " +
                "It sets out the flight, the cancellation terms and the balance due date."))
        array.add(JsonPrimitive(
            "The operator takes signatures through its own secure portal. " +
                "Sign there, then tell us here."))
    }

    private fun fakeSecurePortalButtons(server: FakeRentafenServer, array: JsonArrayBuilder) {
        array.add(server.secureButton("Sign on the operator's portal", "open_portal", "primary"))
        array.add(server.secureButton("I've signed it", "portal_signed", "secondary"))
    }

    private fun fakeSecurePaperOption(builder: JsonObjectBuilder) {
        builder.put("lead", "Prefer paper?")
        builder.put("text", "Print, sign and scan it instead")
        builder.put("action", "choose_paper")
    }

    /**
     * Which of the two notes appears depends only on whether the portal state is portal_confirmed.
     */
    private fun fakeSecurePortalStatus(server: FakeRentafenServer, array: JsonArrayBuilder) {
        // The note depends on whether the operator has confirmed on its portal yet.
        array.add(JsonPrimitive(
            if (server.portalState == "portal_confirmed")
                "The operator has confirmed your contract. Next, pay the balance to the operator by the date in your contract."
            else
                "Thank you. The operator confirms the contract on its portal, and we will let you know here as soon as it has."))
    }

    /**
     * Adds nothing, so the array it fills stays empty.
     */
    private fun fakeSecureEmpty(array: JsonArrayBuilder) {
    }

    private fun fakeSecurePaperContract(array: JsonArrayBuilder) {
        array.add(JsonPrimitive(
            "Your contract with Canary Air Charter is ready. " +
                "It sets out the flight, the cancellation terms and the balance due date."))
        array.add(JsonPrimitive(
            "Print it, sign it, then scan the signed pages back here. " +
                "We check it and return it to the operator for you."))
    }

    private fun fakeSecurePaperButtons(server: FakeRentafenServer, array: JsonArrayBuilder) {
        array.add(server.secureButton("Read and print the contract", "sign", "primary"))
        array.add(server.secureButton("Scan your signed copy", "add_signed_copy", "secondary"))
    }

    private fun fakeSecureSignContract(array: JsonArrayBuilder) {
        array.add(JsonPrimitive(
            "Your contract with Canary Air Charter is ready. " +
                "It sets out the flight, the cancellation terms and the balance due date."))
        array.add(JsonPrimitive(
            "Read it and sign it in the app. " +
                "When you sign, we return it to the operator for you."))
    }

    private fun fakeSecureSignButtons(server: FakeRentafenServer, array: JsonArrayBuilder) {
        array.add(server.secureButton("Read and sign the contract", "sign", "primary"))
        array.add(server.secureButton("I signed a printed copy", "add_signed_copy", "secondary"))
    }

    private fun fakeSecureCheckNotes(array: JsonArrayBuilder) {
        array.add(JsonPrimitive(
            "We check it with the operator before we confirm anything. " +
                "Nothing more to do for now."))
    }

    /**
     * Adds nothing, so the array it fills stays empty.
     */
    private fun fakeSecureEmptyEnd(array: JsonArrayBuilder) {
    }

    private fun fakeSecureOperator(builder: JsonObjectBuilder) {
        builder.put("name", "Canary Air Charter")
        builder.put("tail", "Citation XLS+ \u00b7 G-CNRY")
    }

    private fun fakeSecureRegistration(builder: JsonObjectBuilder) {
        builder.put("label", "Operator and aircraft registration")
        builder.put("sub", "Shown here once your deposit is paid.")
    }

    private fun fakeSecureCheckingLines(builder: JsonArrayBuilder) {
        builder.add(JsonPrimitive("We are waiting for the payment provider to confirm \u00a31,284 has arrived. A card payment usually lands in a minute or two."))
        builder.add(JsonPrimitive("You can leave this screen. We will tell you here, and by notification, the moment it is confirmed."))
    }

    private fun fakeSecureCheckingButtons(server: FakeRentafenServer, builder: JsonArrayBuilder) {
        builder.add(server.secureButton("Checking your payment\u2026", null, "busy"))
    }

    // The operator's hold on the flight: a set expiry when held, otherwise no countdown.
    private fun fakeSecureHold(server: FakeRentafenServer, builder: JsonObjectBuilder) {
        if (server.secureHold) {
            // expires_at and the text both use day offset 2 at 18:00, so the timestamp and the
            // wording name the same moment.
            builder.put("expires_at", FakeDay.iso(2) + "T18:00:00Z")
            builder.put("text", "Held for you until " + FakeDay.dowShort(2) + ", 18:00")
        } else {
            // The key is sent as an explicit JSON null, so "expires_at" is present in both
            // branches.
            builder.put("expires_at", JsonNull)
            builder.put("text", "The operator is holding this flight for you.")
        }
    }

    // The three-step shell: which step is current.
    private fun fakeSecureLayout(paid: Boolean, builder: JsonObjectBuilder) {
        builder.put("layout", "secure_your_flight_v1")
        // Before payment the current step is "confirmed"; once paid it moves to "fee_paid".
        builder.put("current", if (paid) "fee_paid" else "confirmed")
    }

    private fun fakeSecureFeeSummary(builder: JsonObjectBuilder) {
        builder.put("fee_label", "Deposit")
        builder.put("fee_text", "\u00a31,284")
        builder.put("balance_label", "+ Operator balance")
        builder.put("balance_text", "\u00a317,116")
        builder.put("balance_due_text", "Pay by " + FakeDay.dm(FakeDay.BALANCE))
        builder.put("total_text", "= \u00a318,400, the price we quoted you")
        // The figures must agree with fee_text, balance_text and total_text: 1,284 + 17,116 =
        // 18,400.
        builder.put("sum_text", "Deposit \u00a31,284 + balance \u00a317,116 = \u00a318,400, the " +
            "price we quoted you")
    }

    private fun fakeSecureFeeSteps(
        fee: JsonObject,
        server: FakeRentafenServer,
        paid: Boolean,
        signMeta: String,
        builder: JsonArrayBuilder,
    ) {
        builder.add(fee)
        builder.add(server.secureStep(
            "sign", "Sign the contract",
            if (server.signingRoute == "operator_portal") "On the operator's own portal."
            else "We return it to the operator.",
            if (paid) "current" else "todo", signMeta))
        builder.add(server.secureStep("pay_balance", "Pay the balance to the operator",
            "Direct to them, by the date in your contract.", "todo", ""))
    }

    private fun fakeSecureStage(
        st: String,
        server: FakeRentafenServer,
        builder: JsonObjectBuilder,
    ) {
        builder.put("state", st)
        // The branch follows the panel key, while "state" keeps the raw st, so several states can
        // share one panel.
        when (server.fakePanelKey(st)) {
            "fee_due" -> {
                builder.put("eyebrow", "Step 1 of 3 \u00b7 Pay your deposit")
                builder.putJsonArray("lines") { fakeSecureDepositNotes(this) }
                builder.putJsonArray("buttons") { fakeSecureWalletButtons(server, this) }
                builder.put("foot",
                    "Opens our secure payment page: card, or Bitcoin on-chain with 10% off. Then it brings you back here.")
                builder.putJsonObject("foot_link") { fakeSecureBankTransfer(this) }
            }
            "ready_to_sign" -> {
                builder.put("eyebrow", "Step 2 of 3 \u00b7 Sign the contract")
                builder.putJsonArray("lines") { fakeSecureSignContract(this) }
                builder.putJsonArray("buttons") { fakeSecureSignButtons(server, this) }
                builder.put("foot", "You can stop and come back at any point; nothing is lost.")
            }
            "preparing" -> {
                builder.put("eyebrow", "Step 2 of 3 \u00b7 Your contract is being prepared")
                builder.putJsonArray("lines") { fakeSecurePaidNotes(this) }
                builder.putJsonArray("buttons") { fakeSecureReceiptButton(server, this) }
                builder.put("foot", "The contract is between you and the operator. Rentafen is " +
                    "your broker, not a party to it.")
            }
            "portal_open" -> {
                // Only the portal and paper panels carry a "route"; the other panels omit the key.
                builder.put("route", "operator_portal")
                builder.put("eyebrow", "Step 2 of 3 \u00b7 Sign on the operator's portal")
                builder.putJsonArray("lines") { fakeSecureContractReady(this) }
                builder.putJsonArray("buttons") { fakeSecurePortalButtons(server, this) }
                // The foot text and the foot_link below both follow portalPaperAllowed. When the
                // link is shown, the shorter foot is used.
                builder.put("foot", if (server.portalPaperAllowed)
                    "You can come back at any point."
                else "You can stop and come back at any point; nothing is lost.")
                if (server.portalPaperAllowed) {
                    builder.putJsonObject("foot_link") { fakeSecurePaperOption(this) }
                }
            }
            "portal_after" -> {
                builder.put("route", "operator_portal")
                builder.put("portal_state", server.portalState)
                // Only the exact value "portal_confirmed" reads as confirmed; any other portal
                // state shows as waiting.
                builder.put("eyebrow", if (server.portalState == "portal_confirmed")
                    "Step 2 of 3 \u00b7 The operator has confirmed"
                else "Step 2 of 3 \u00b7 Waiting for the operator")
                builder.putJsonArray("lines") { fakeSecurePortalStatus(server, this) }
                builder.putJsonArray("buttons") { fakeSecureEmpty(this) }
                builder.put("foot", "The contract is between you and the operator. Rentafen is " +
                    "your broker, not a party to it.")
            }
            "paper" -> {
                builder.put("route", "wet_ink_scan")
                builder.put("eyebrow", "Step 2 of 3 \u00b7 Sign the contract on paper")
                builder.putJsonArray("lines") { fakeSecurePaperContract(this) }
                builder.putJsonArray("buttons") { fakeSecurePaperButtons(server, this) }
                builder.put("foot", "You can stop and come back at any point; nothing is lost.")
            }
            else -> {
                builder.put("eyebrow", "Step 2 of 3 \u00b7 Thank you, we have your copy")
                builder.putJsonArray("lines") { fakeSecureCheckNotes(this) }
                builder.putJsonArray("buttons") { fakeSecureEmptyEnd(this) }
                builder.put("foot", "The contract is between you and the operator. Rentafen is " +
                    "your broker, not a party to it.")
            }
        }
    }

    private fun fakeSecureChecking(
        server: FakeRentafenServer,
        builder: JsonObjectBuilder,
    ) {
        // The checking panel has no route and no foot_link, and it is the only builder here that
        // sets step_meta.
        builder.put("state", "checking")
        builder.put("eyebrow", "Step 1 of 3 \u00b7 Checking your payment")
        builder.putJsonArray("lines") { fakeSecureCheckingLines(this) }
        builder.putJsonArray("buttons") { fakeSecureCheckingButtons(server, this) }
        builder.put("foot", "Nothing is shown as paid until the money has actually arrived.")
        builder.put("step_meta", "Checking\u2026")
    }

    private fun newTripStage(
        s: String,
        server: FakeRentafenServer,
        builder: JsonObjectBuilder,
    ) {
        builder.put("stage", s)
        // A stage missing from JOURNEY_STAGES gives -1 here.
        builder.put("stage_index", JOURNEY_STAGES.indexOf(s))
        // With no label for the stage, the raw stage key is shown instead.
        builder.put("label", server.JOURNEY_LABELS[s] ?: s)
        // Both counts carry optionCount only at the "options" stage and are 0 at every other
        // stage.
        builder.put("options_count", if (s == "options") server.optionCount else 0)
        builder.put("shortlisted_count", if (s == "options") server.optionCount else 0)
        // The fake never reports the deal as signed.
        builder.put("may_say_signed", false)

        // Only "choose", "pay_fee" and "sign" pass through as next_action. Any other action, or a
        // stage with no FAKE_NEXT_STEP entry, gives null, and the turn then says nothing is due.
        val na = server.FAKE_NEXT_STEP[s]?.third?.takeIf { it in setOf("choose", "pay_fee", "sign") }
        builder.put("next_action", na)
        // With no FAKE_NEXT_STEP entry for the stage, the "next_step" key is left out entirely
        // rather than set to null.
        server.FAKE_NEXT_STEP[s]?.let { (title, body0, action) ->
            builder.putJsonObject("next_step") {
                newTripNextStep(s, title, server, body0, action, this)
            }
        }

        builder.putJsonObject("turn") { newTripTurn(na, server, this) }
        // When noStatusLine is set, the key is omitted, not set to null.
        if (!server.noStatusLine) builder.put("status_line", server.fakeStatusLine(s))
    }

    private fun newTripNextStep(
        s: String, title: String, server: FakeRentafenServer, body0: String, action: String?, builder: JsonObjectBuilder,
    ) {
        builder.put("key", s)
        builder.put("eyebrow", if (s == "searching") "Finding your options"
            else if (s == "options") "Options ready" else "What happens next")
        builder.put("title", title)
        // At "options" the stored body0 is ignored and the body is built from optionCount. The
        // count word gets a capital so it can open the sentence.
        val body = if (s == "options") {
            val word = countWord(server.optionCount)
            val n = word.replaceFirstChar { it.uppercase() }
            "$n aircraft, our pick first, each at an all-in price for the whole aircraft."
        } else body0
        builder.put("body", body)
        // Only "searching" gets a meta line; every other stage sends an explicit null.
        builder.put("meta", if (s == "searching") "We will tell you when they are ready" else null)
        builder.put("action", action)
        // This is null when there is no action or when the action has no label.
        builder.put("action_label", action?.let { server.FAKE_ACTION_LABEL[it] })
    }

    // The single thing that says who is up, and what.
    private fun newTripTurn(na: String?, server: FakeRentafenServer, builder: JsonObjectBuilder) {
        // This flag and the text below both depend on na, so "clients" is true exactly when the
        // text begins "Over to you".
        builder.put("clients", na != null)
        builder.put("text",
            if (na != null) "Over to you: ${server.FAKE_ACTION_LABEL[na]!!.replaceFirstChar { it.lowercase() }}"
            else "Nothing for you to do now")
    }

    private fun newTripBody(server: FakeRentafenServer, bld: JsonObjectBuilder) {
        // The hero url is built from base, so it points at whatever base this server reports.
        bld.put("url", server.base + "/api/v1/trip-hero/GVA")
        bld.put("source", "destination")
        bld.put("alt", "Lake Geneva with the Alps behind")
    }

    private fun expiredError(builder: JsonObjectBuilder) {
        builder.put("error", "expired: this link has been used or has expired.")
    }

    private fun invalidEmailError(builder: JsonObjectBuilder) {
        builder.put("error", "invalid: enter the email address on your booking")
    }

    /**
     * The error string is the code, a colon, a space, then the text. For example, c = "invalid"
     * and s = "bad date" give "invalid: bad date".
     */
    private fun refuseWithCode(c: String, s: String, builder: JsonObjectBuilder) {
        builder.put("error", "$c: $s")
    }

    private fun readOnlyError(builder: JsonObjectBuilder) {
        builder.put("error", "read_only: a snapshot replay never writes")
    }

    /**
     * The code stands alone in "error" and the readable text goes in a separate "message" field,
     * unlike the "code: text" helpers. ringOverError follows the same form.
     */
    private fun nobodyFreeError(builder: JsonObjectBuilder) {
        builder.put("error", "nobody_free")
        builder.put(
            "message",
            "Nobody is free just now. You can book a time or keep chatting.",
        )
    }

    private fun ringOverError(builder: JsonObjectBuilder) {
        builder.put("error", "ring_over")
        builder.put(
            "message",
            "That call-back is no longer ringing. You can book another time from the call card.",
        )
    }

    private fun invalidError(m: String, builder: JsonObjectBuilder) {
        builder.put("error", "invalid: $m")
    }

    private fun invalidChannelError(builder: JsonObjectBuilder) {
        builder.put("error", "invalid: contact channel must be email, chat or phone")
    }

    private fun stepUpEmailError(builder: JsonObjectBuilder) {
        builder.put(
            "error",
            "step_up_required: For your security, enter a fresh code from your email before changing your sign-in email.",
        )
    }

    private fun confirmDeleteError(builder: JsonObjectBuilder) {
        builder.put("error", "invalid: Confirm that you want to delete your account.")
    }

    private fun stepUpDeleteError(builder: JsonObjectBuilder) {
        builder.put(
            "error",
            "step_up_required: For your security, enter a fresh code from your email before deleting your account.",
        )
    }

    private fun refuseWithCodeAndMessage(c: String, m: String, builder: JsonObjectBuilder) {
        builder.put("error", "$c: $m")
    }

    private fun refuseWithCodeAndSnippet(c: String, s: String, builder: JsonObjectBuilder) {
        builder.put("error", "$c: $s")
    }

    private fun notFoundError(builder: JsonObjectBuilder) {
        builder.put("error", "not_found")
    }

    private fun deskDeviceError(builder: JsonObjectBuilder) {
        builder.put("error", "invalid: desk_device must be the desk device id (vd_ form)")
    }

    private fun agentBody(builder: JsonObjectBuilder) {
        builder.put("agent_id", "5a3e0000-0000-4000-8000-00000000a9e7")
        builder.put("display_name", "Sam")
        builder.put("voice", "male")
        builder.put("is_canary", true)
    }

    /**
     * Adds no elements, so the enclosing array is serialised as [].
     */
    private fun emptyArrayFirst(builder: JsonArrayBuilder) {
    }

    private fun emptyArraySecond(builder: JsonArrayBuilder) {
    }

    private fun addNewTrip(server: FakeRentafenServer, builder: JsonArrayBuilder) {
        builder.add(server.getNewTrip())
    }

    private fun addPushStep(server: FakeRentafenServer, builder: JsonArrayBuilder) {
        builder.add(
            buildJsonObject {
                put("key", "allow_flight_updates")
                // done is read when the body is built, so it turns true on the first response
                // after a push token is stored.
                put("done", server.pushToken != null)
            },
        )
    }

    /**
     * The first trip is always listed. The new trip is added for a session only if its token is in
     * addedTripSessions, or for every session once secondTripStage is non-null.
     */
    private fun addTripsForSession(server: FakeRentafenServer, ex: HttpExchange, builder: JsonArrayBuilder) {
        builder.add(server.getTrip())
        if (server.tok(ex) in server.addedTripSessions || server.secondTripStage != null) {
            builder.add(server.getNewTrip())
        }
    }

    /**
     * Gives three steps in a fixed order. The last has the same key and the same done rule as
     * addPushStep.
     */
    private fun addThreeSteps(server: FakeRentafenServer, builder: JsonArrayBuilder) {
        builder.add(
            buildJsonObject {
                put("key", "documents_in_wallet")
                put("done", true)
            },
        )
        builder.add(
            buildJsonObject {
                put("key", "add_missing_passports")
                put("done", server.passportOnFile)
            },
        )
        builder.add(
            buildJsonObject {
                put("key", "allow_flight_updates")
                put("done", server.pushToken != null)
            },
        )
    }

    private fun notOnAccountError(builder: JsonObjectBuilder) {
        builder.put("error", "not_found: That trip is not on this account.")
    }

    private fun flightBriefLines(builder: JsonArrayBuilder) {
        // Each pair becomes an object with key, label and text, in list order. The departs text is
        // FakeDay.dowFull(FakeDay.DEP) followed by ", 10:00 UTC".
        listOf(
            "route" to ("Route" to "London Luton to Nice"),
            "departs" to ("Departs" to (FakeDay.dowFull(FakeDay.DEP) + ", 10:00 UTC")),
            "aircraft" to ("Aircraft" to "Citation XLS"),
            "passengers" to ("Passengers" to "4"),
        ).forEach { (k, lt) ->
            builder.add(
                buildJsonObject {
                    put("key", k)
                    put("label", lt.first)
                    put("text", lt.second)
                },
            )
        }
    }

    private fun meetingPointConfirmed(builder: JsonObjectBuilder) {
        builder.put("label", "Meeting point")
        builder.put(
            "text",
            "Signature Flight Support, London Luton. The operator has not confirmed an arrive-by time yet.",
        )
        builder.put("confirmed", true)
        builder.put(
            "maps_url",
            "https://www.google.com/maps/search/?api=1&query=Signature%20Flight%20Support%2C%20London%20Luton",
        )
    }

    private fun meetingPointPending(builder: JsonObjectBuilder) {
        builder.put("label", "Meeting point and arrive-by time")
        builder.put("text", "The operator has not confirmed these yet.")
        builder.put("confirmed", false)
    }

    /**
     * A null stage never counts as reached. Otherwise the order comes from positions in
     * JOURNEY_STAGES. A name missing from the list gives indexOf -1, so an unknown s counts as
     * reached by any set stage, and an unknown current stage reaches only unknown names.
     */
    private fun stageReached(server: FakeRentafenServer, s: String): Boolean {
        val stage = server.journeyStage
        return stage != null &&
            JOURNEY_STAGES.indexOf(stage) >=
            JOURNEY_STAGES.indexOf(s)
    }

    private fun flightBrief(server: FakeRentafenServer, builder: JsonObjectBuilder) {
        builder.put("available", true)
        builder.put("title", "Your flight brief")
        builder.put("headline", "London Luton to Nice")
        builder.putJsonArray("lines") {
            flightBriefLines(this)
        }
        builder.put("aircraft_now", "The aircraft is at London Luton.")
        // Only the exact value "brief_fbo" gives the confirmed meeting point with a maps link. A
        // null day or any other value falls back to the pending card.
        if (server.flightDay == "brief_fbo") {
            builder.putJsonObject("handling") {
                meetingPointConfirmed(this)
            }
        } else {
            builder.putJsonObject("handling") {
                meetingPointPending(this)
            }
        }
        builder.put("bring", "Each passenger's passport.")
    }

    private fun delayConfirmed(builder: JsonObjectBuilder) {
        builder.put("outcome", "delay_confirmed")
        builder.put("title", "An update on your flight")
        builder.put("operator_confirmed", true)
        builder.put(
            "text",
            "An update on your flight: the operator has confirmed a delay. The new departure time is 11:30 UTC. Your broker can help with any changes to your plans.",
        )
    }

    private fun pushRequiredError(builder: JsonObjectBuilder) {
        builder.put(
            "error",
            "invalid: push_platform (fcm or apns) and push_token are required to allow updates",
        )
    }

    private fun feedbackTopics(builder: JsonArrayBuilder) {
        // Each Triple is split into key, label and placeholder, and the topics keep this order in
        // the array.
        listOf(
            Triple("flight", "The flight", "How was the flight itself?"),
            Triple(
                "crew",
                "Aircraft and crew",
                "The aircraft, the cabin and the crew",
            ),
            Triple(
                "operator",
                "For the operator",
                "Anything the operator could do better. The team can pass it on.",
            ),
            Triple("rentafen", "For Rentafen", "Anything we could do better next time"),
        ).forEach { (k, l, p) ->
            builder.add(
                buildJsonObject {
                    put("key", k)
                    put("label", l)
                    put("placeholder", p)
                },
            )
        }
    }

    private fun feedbackForm(b: JsonObjectBuilder) = b.apply {
        // The form counts as sent once a note exists, whatever the stars. The section's "rated"
        // state below depends only on ratedStars, so the two states can differ.
        put("state", if (ratedNote != null) "sent" else "open")
        put("intro", "Anything at all helps: the flight, the aircraft and crew, or what we could do better.")
        put("placeholder", "Tell us about your flight")
        putJsonArray("topics") { feedbackTopics(this) }
        put("send_label", "Send to the team")
        put("need_stars", "Choose your stars first, then send your note.")
        put("sent", "Thank you. Your note is with the team.")
        put("chat_label", "Chat to the team")
    }

    private fun feedbackSection(b: JsonObjectBuilder) = b.apply {
        // Without stars the section stays in "rate" and has no "stars" key at all.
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
        // Both the ISO date and the text use FakeDay.DEP + 30, so they name the same day. Change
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
     * An empty builder still yields [], so "documents" is present in the response, only empty.
     */
    private fun noDocumentsArray(b: JsonArrayBuilder) {}

    /**
     * Likewise "checklist" comes out as [] rather than being left out.
     */
    private fun emptyChecklistArray(b: JsonArrayBuilder) {}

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
        // Both trip shapes carry the same tripId, so a client sees one trip whether or not money
        // is visible.
        put("trip_id", tripId)
        putJsonArray("documents") { noDocumentsArray(this) }
        putJsonArray("checklist") { emptyChecklistArray(this) }
        put("money_visible", false)
    }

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
        // The party is always four travellers, with indices 0 to 3.
        for (i in 0 until 4) b.add(travellerJson(i))
    }

    private fun firstTravellerJson(b: JsonObjectBuilder) {
        b.put("traveller_index", 0)
        b.put("full_name", "Charlotte Hale")
    }

    private fun indexOutOfPartyError(b: JsonObjectBuilder) {
        b.put("error", "traveller_index is outside this trip's party")
        // "saved" is false here so the client knows nothing was stored, beyond reading the error
        // text.
        b.put("saved", false)
    }

    private fun problemsArray(bad: List<String>, b: JsonArrayBuilder) {
        // There is one entry per list item, so a repeated field name appears twice. An empty list
        // gives an empty "problems" array.
        for (f in bad) b.addJsonObject {
            put("field", f)
            put("problem", "not valid")
        }
    }

    /** Lists each rejected field by name, without the submitted value. */
    private fun problemsError(bad: List<String>, b: JsonObjectBuilder) {
        b.put("error", "some details need another look")
        // Like the index error, a failed save reports saved = false next to the message.
        b.put("saved", false)
        b.putJsonArray("problems") { problemsArray(bad, this) }
    }

    private fun whenError(b: JsonObjectBuilder) =
        b.put("error", "when must be today, yesterday or earlier")

    private fun notWaitingError(b: JsonObjectBuilder) = b.put(
        "error",
        "This agreement is not waiting to be signed on the operator's portal right now.",
    )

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

    private fun JsonArrayBuilder.addSeconds(pairs: List<Pair<*, JsonElement>>) {
        // Only the second element of each pair is added, in list order.
        pairs.forEach { add(it.second) }
    }

    /** The latest priced option of the first trip, once more than one is priced. */
    private fun JsonArrayBuilder.addJustInOptionId() {
        if (optionCount > 1) {
            // Only indices up to the last fixture are valid, so optionCount must stay at or below
            // optionFixtures.size; with optionCount = 2 this adds optionFixtures[1][0],
            // "windjammer|new-forest".
            add(JsonPrimitive(optionFixtures[optionCount - 1][0] as String))
        }
    }

    private fun JsonArrayBuilder.addSecondTripJustInOptionId() {
        if (secondOptionCount > 0) {
            // Whatever secondOptionCount is, the second trip reports the first fixture's id as its
            // just-in option.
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
        // The second trip is listed only after secondTripStage is set to a non-null value.
        if (secondTripStage != null) {
            add(buildJsonObject {
                put("trip_id", newTripId)
                // The version is derived from the count, so it changes whenever the count does: a
                // count of 1 gives "v2-1".
                put("options_version", "v2-$secondOptionCount")
                put("priced_count", secondOptionCount)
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
        // If chooseCommitError is null, the "error" field is written as JSON null.
        put("error", chooseCommitError)
    }

    private fun JsonArrayBuilder.addReasons(reasons: List<String>) {
        reasons.forEach { add(JsonPrimitive(it)) }
    }

    private fun JsonObjectBuilder.reasonsError(reasons: List<String>) {
        // With reasons ["a", "b"] this reads "Pick one of the reasons: a, b."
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

    private fun ok(ex: HttpExchange, r: JsonObject) {
        reply(ex, 200, buildJsonObject {
            put("ok", true)
            put("result", r)
        })
    }

    private fun refuse(ex: HttpExchange, c: String, s: String) {
        // Every refusal uses status 422 with ok false and its details under "result".
        reply(ex, 422, buildJsonObject {
            put("ok", false)
            putJsonObject("result") { refuseWithCode(c, s, this) }
        })
    }

    private fun refuseMessage(ex: HttpExchange, m: String) {
        reply(ex, 422, buildJsonObject {
            put("ok", false)
            putJsonObject("result") { errorMessage(m, this) }
        })
    }

    private fun refuseCodeMessage(ex: HttpExchange, c: String, m: String) {
        reply(ex, 422, buildJsonObject {
            put("ok", false)
            putJsonObject("result") { refuseWithCodeAndMessage(c, m, this) }
        })
    }

    private fun refuseSignal(ex: HttpExchange, c: String, s: String) {
        reply(ex, 422, buildJsonObject {
            put("ok", false)
            putJsonObject("result") { refuseWithCodeAndSnippet(c, s, this) }
        })
    }

    /** Answers successfully, saying the signature did not happen in the app and must not be claimed. */
    private fun refuseInApp(ex: HttpExchange, code: String, tell: String) {
        // This refusal is sent as HTTP 200 with ok true, so a client must read signed_in_app, not
        // the status, to tell that no signature happened.
        ok(ex, buildJsonObject {
            put("signed_in_app", false)
            put("reason", code)
            put("may_say_signed", false)
            put("tell_client", tell)
        })
    }

    private val fillOperatorQuestions: JsonArrayBuilder.() -> Unit
        get() = {
                operatorQuestions.forEach { q ->
                    add(buildJsonObject {
                        put("option_id", q.optionId)
                        put("question", q.question)
                        put("state", q.state)
                        // Any state other than "answered" or "not_sent" gets the waiting text.
                        put(
                            "line",
                            when (q.state) {
                                "answered" -> "The operator replied"
                                "not_sent" -> "This one could not be sent to the operator. It is noted on your trip for the team."
                                else -> "With the operator. Operators usually answer within a few working hours, and we will tell you here."
                            },
                        )
                        // The answer is only shown once the question is answered.
                        put("answer", if (q.state == "answered") q.answer?.let { JsonPrimitive(it) } ?: JsonNull else JsonNull)
                        put("asked_at", q.askedAt)
                        // The key is always present, as JSON null until there is an answer time.
                        put("answered_at", q.answeredAt?.let { JsonPrimitive(it) } ?: JsonNull)
                    })
                }
            }

    private val addLightJetQuote: JsonArrayBuilder.() -> Unit
        get() = { add(buildJsonObject { put("category", "light_jet"); put("price_low", 6800); put("price_high", 9400); put("currency", "GBP") }) }

    private val addLightJetRecommended: JsonArrayBuilder.() -> Unit
        get() = { add(buildJsonObject { put("category", "light_jet"); put("price_low", 9600); put("price_high", 16400); put("currency", "GBP"); put("budget_band", "recommended") }) }

    private val addJetQuote: JsonArrayBuilder.() -> Unit
        get() = { add(buildJsonObject { put("category", "light_jet"); put("price_low", 14200); put("price_high", 18900); put("currency", "GBP") }) }

    private val addMidsizeRecommended: JsonArrayBuilder.() -> Unit
        get() = { add(buildJsonObject { put("category", "midsize_jet"); put("price_low", 19800); put("price_high", 24600); put("currency", "GBP"); put("budget_band", "recommended") }) }

    private val addHeavyJet: JsonArrayBuilder.() -> Unit
        get() = { add(buildJsonObject { put("category", "heavy_jet"); put("price_low", 26400); put("price_high", 31800); put("currency", "GBP") }) }

    /**
     * Order is kept in the array: light, then the recommended midsize, then heavy.
     */
    private val addJetQuotes: JsonArrayBuilder.() -> Unit
        get() = { addJetQuote(); addMidsizeRecommended(); addHeavyJet() }

    // Writes one server-sent event, then waits turnDelayMs before the next one.
    private fun writeEvent(os: OutputStream, name: String, data: JsonObject) {
        // The blank line ends the event. JsonObject prints compact JSON with newlines escaped, so
        // the data stays on one line.
        os.write("event: $name\ndata: $data\n\n".encodeToByteArray())
        // Flush before sleeping so the client gets this event now rather than after the delay.
        os.flush()
        // This blocks the calling thread; 0 means no pause, and a negative value throws
        // IllegalArgumentException.
        Thread.sleep(turnDelayMs)
    }

    private val addStringItems: JsonArrayBuilder.(List<String>) -> Unit
        get() = { values -> for (value in values) add(JsonPrimitive(value)) }

    /**
     * Only the outer bounds vary; the inner edges stay at 26000 and 27000. For example, (12000,
     * 34000) gives 12000 to 26000 and 27000 to 34000.
     */
    private val addEstimateRange: JsonArrayBuilder.(Int, Int) -> Unit
        get() = { lo, hi ->
        add(buildJsonObject { put("category", "light_jet"); put("price_low", lo); put("price_high", 26000); put("currency", "GBP"); put("budget_band", "recommended") })
        add(buildJsonObject { put("category", "midsize_jet"); put("price_low", 27000); put("price_high", hi); put("currency", "GBP") })
    }

    private val addProofCards: JsonArrayBuilder.() -> Unit
        get() = {
        add(buildJsonObject {
            put("aircraft_type", "Citation XLS+")
            put("year", 2019)
            put("price", 21400)
            put("currency", "GBP")
            put("aircraft_profile", buildJsonObject { put("category", "midsize_jet"); put("seats", 8) })
        })
        add(buildJsonObject {
            put("aircraft_type", "Embraer Phenom 300E with a very long variant name")
            put("year", 2021)
            put("cabin_refurbished", "2024")
            put("price", 18900)
            put("currency", "GBP")
            put("aircraft_profile", buildJsonObject { put("category", "light_jet"); put("seats", 7) })
        })
    }

    private val addPayOptions: JsonArrayBuilder.() -> Unit
        get() = {
        listOf("today" to "Today", "yesterday" to "Yesterday", "earlier" to "Earlier").forEach { (k, l) ->
            add(buildJsonObject { put("key", k); put("label", l) })
        }
    }

    private val fillPayScreen: JsonObjectBuilder.() -> Unit
        get() = {
        put("eyebrow", "Paying the operator")
        put("headline", "Thank you for letting us know")
        put("body", "We will ask the operator to confirm your payment has arrived and tell you here. A bank transfer can take up to a working day.")
        put("question", "When did you pay?")
        putJsonArray("options") { addPayOptions() }
        put("confirm_label", "Confirm")
        put("note_tool", "app_operator_paid")
    }

    private val addPaymentParts: JsonArrayBuilder.() -> Unit
        get() = { add(JsonPrimitive("Deposit")); add(JsonPrimitive("Balance")) }

    private val fillPayments: JsonObjectBuilder.() -> Unit
        get() = {
        put("label", "Your quoted price")
        put("amount_text", "\u00a318,400")
        putJsonArray("parts") { addPaymentParts() }
    }


    private fun depositRow(paid: Boolean, b: JsonObjectBuilder) {
        b.put("label", "Deposit")
        b.put("line_label", "Deposit, paid to Rentafen")
        b.put("amount_text", "\u00a31,284")
        b.put("paid", paid)
        b.put("state", if (paid) "paid" else "due")
        // paid_on and method_label are filled only once paid, and pay_tool only before, so each
        // row carries exactly one of them.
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
                // A null state gives a null status line, while any state other than the listed
                // ones reads as due on the balance day.
                null -> null
                else -> "Due ${FakeDay.dowShort(FakeDay.BALANCE)}"
            },
        )
        // Marking the balance paid is offered only while it is due and no operator hold is on, so
        // "told" or "confirmed" never show the action again.
        b.put("can_note_paid", pay == "due" && !opPayHold)
        b.put("note_tool", "app_operator_paid")
    }

    /**
     * Rows are added in a fixed order (deposit receipt, contract, balance confirmation, refund),
     * and each appears only when its condition holds.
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
        if (refund != null) {
            val button = refund.obj("button")
            val url = button?.str("url")
            arr.add(buildJsonObject {
                put("kind", "refund_receipt"); put("title", "Refund receipt")
                // The refund receipt counts as available only when the refund's button has a url,
                // and url stays null otherwise.
                put("sub", refund.str("amount_text")); put("available", url != null); put("url", url)
            })
        }
    }

    /**
     * The two parts add up to the quoted price: £1,284 + £17,116 = £18,400.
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
            put("due_text", "Pay by ${FakeDay.dm(FakeDay.BALANCE)}")
        })
    }

    private fun walletFields(st: String, b: JsonObjectBuilder) {
        // Wallet and card payment are offered only in the "due" state. The labels are sent
        // regardless.
        b.put("available", st == "due")
        b.put("wallet_label_android", "Pay with Google Pay")
        b.put("wallet_label_ios", "Pay with Apple Pay")
        b.put("card_label", "Pay by card")
        b.put("link_tool", "get_payment_link")
        b.put("step_up_required", false)
        b.put("bank_transfer_lead", "Prefer a bank transfer?")
        b.put("bank_transfer_link", "Our bank details are on your invoice")
    }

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
        put("key", k); put("state", s); put("title", t); put("meta", m)
    }

    // ----- Request a change. -----

    private fun changeChips(arr: JsonArrayBuilder) {
        val chips = listOf(
            Triple("time", "Time", "New time"),
            Triple("passengers", "Passengers", "New number of passengers"),
            Triple("date", "Date", "New date"),
            Triple("other", "Something else", "What would you like to change?"),
        )
        for ((k, chip, nl) in chips) {
            val cur = changeNow(k)
            arr.add(buildJsonObject {
                put("key", k); put("chip", chip); put("now_label", "Now")
                // With no current value, both "now" and "value" are null.
                put("now", cur?.let { changeShow(k, it) }); put("new_label", nl)
                put("input", when (k) { "date" -> "date"; "time" -> "time"; "passengers" -> "number"; else -> "text" })
                put("value", cur)
                // Passengers are bounded 1 to 19, a date cannot be before today, and free text is
                // capped at 500 characters.
                when (k) {
                    "passengers" -> { put("min", 1); put("max", 19) }
                    "date" -> put("min", FakeDay.iso(0))
                    "other" -> put("max_chars", 500)
                }
            })
        }
    }

    private fun operatorSteps(st: String, arr: JsonArrayBuilder) {
        arr.add(buildJsonObject { put("label", "Sent to us"); put("sub", "Today 10:12"); put("state", "done") })
        arr.add(buildJsonObject {
            put("label", "With the operator"); put("sub", "We will tell you as soon as they answer")
            // Only "with_operator" marks this step current. Every other state leaves it "next".
            put("state", if (st == "with_operator") "current" else "next")
        })
        arr.add(buildJsonObject {
            put("label", "Yes or no, and any price difference"); put("sub", JsonNull); put("state", "next")
        })
    }

    private fun withdrawButton(arr: JsonArrayBuilder) {
        arr.add(buildJsonObject { put("key", "withdraw"); put("label", "Withdraw my request"); put("style", "secondary") })
    }

    private val cancelFeeLabel = "Deposit"
    private val cancelFeeValue = "As set out in our terms"
    private val cancelTermsUrl = "https://www.rentafen.example/terms#cancellations"

    /**
     * Adds "agree" as the primary action, then "keep" as the secondary one, in that order. Any
     * kind other than time, date or passengers gets the generic "Agree the change" label.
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

    private fun addCancelPanelFields(jsonObject: JsonObjectBuilder) {
        // Reads the volatile field once so the intro, summary, missing-terms line and source line
        // all agree, even if the terms change while this object is being built.
        val terms = cancelTerms
        jsonObject.put("title", "Cancel \u00b7 London Luton \u2192 Nice")
        jsonObject.put("heading", "Before you decide")
        jsonObject.put(
            "intro",
            if (terms != null) "These are the cancellation terms in your agreement with the operator. They decide what, if anything, is refundable."
            else "Your agreement with the operator sets out the cancellation terms. They decide what, if anything, is refundable."
        )
        jsonObject.put("terms_from_agreement", terms != null)
        // Exactly one of terms_summary and terms_missing_line carries text; the other is written
        // as JSON null rather than left out.
        jsonObject.put("terms_summary", terms)
        jsonObject.put(
            "terms_missing_line",
            if (terms == null) "Open the full agreement to read them before you decide." else null
        )
        jsonObject.putJsonObject("fee_row") { addFeeRowFields(this) }
        // Only claims the text came from the agreement when a summary is actually shown.
        jsonObject.put("source_line", if (terms != null) "Shown from your agreement." else null)
        jsonObject.put("open_agreement_label", "Open the full agreement")
        jsonObject.put("request_label", "Ask the team to cancel")
        jsonObject.put("keep_label", "Keep my trip")
        // Turns false once a cancel has been requested, so the panel cannot send a second request
        // while one is open.
        jsonObject.put("can_request", !cancelRequested)
        jsonObject.put("entry_lead", "Need to cancel?")
        jsonObject.put("entry_label", "See the cancellation terms")
        jsonObject.putJsonObject("sheet") { addTermsSheetFields(this) }
    }

    private fun addCancelRequestedFields(jsonObject: JsonObjectBuilder) {
        jsonObject.put("state", "open")
        jsonObject.put("eyebrow", "Cancel requested")
        jsonObject.put("title", "The team has your request")
        jsonObject.put(
            "body",
            "The team will confirm the terms with the operator and reply in Messages. Your trip stays as it is until then."
        )
        // The time of day is fixed at 14:12, whenever the request was actually sent.
        jsonObject.put("sent_label", "Sent ${FakeDay.dm(0)}, 14:12")
        // Written as JSON null when the user left the optional note empty.
        jsonObject.put("note", cancelRequestedNote)
        jsonObject.put("withdraw_label", "Withdraw my request")
    }

    private fun addWithdrawFields(jsonObject: JsonObjectBuilder) {
        // Both the confirm sheet and the done state are always sent; this flag decides which one
        // applies.
        jsonObject.put("withdrawn", enquiryWithdrawn)
        jsonObject.put("lead", "No longer need this trip?")
        jsonObject.put("link_label", "Withdraw this enquiry")
        jsonObject.putJsonObject("sheet") { addWithdrawSheetFields(this) }
        jsonObject.putJsonObject("done") { addWithdrawnDoneFields(this) }
    }

    /**
     * The fee row is the same whether or not the agreement has a cancellation-terms clause.
     */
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
            "This sends a request to the Rentafen team. Nothing is cancelled until the team has confirmed it with you and the operator."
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

    /**
     * askedAt is taken when the question is built, as an ISO-8601 instant string. The state and
     * answer fields are volatile so that changes made on one thread are seen by readers on
     * another. answeredAt stays null unless it is set.
     */
    class FakeQuestion(
        val optionId: String,
        val question: String,
        @Volatile var state: String,
        @Volatile var answer: String? = null,
        val askedAt: String = Instant.now().toString(),
        @Volatile var answeredAt: String? = null,
    )

    // ───────── The tool dispatcher ─────────

    /** Tools answered without a session. */
    private val OPEN_TOOLS = setOf("app_redeem_handoff_link", "app_request_sign_in_code", "app_verify_sign_in_code")

    /** The reasons offered when an option is declined. */
    private val DECLINE_KEYS = listOf("Too expensive", "Not the right aircraft", "The timing does not work", "Something else")

    /** Refused with 422; the builder's error fields go under "result". */
    private fun no(ex: HttpExchange, fill: JsonObjectBuilder.() -> Unit) =
        reply(ex, 422, buildJsonObject { put("ok", false); putJsonObject("result", fill) })

    private fun sixDigits() = (100000 + java.security.SecureRandom().nextInt(900000)).toString()

    /** POST /api/v1/agent/tools/{name}: checks the session, replays a loaded snapshot, then
     *  answers the tool from the fake's state. */
    private fun handleTool(ex: HttpExchange) {
        val name = ex.requestURI.path.substringAfterLast('/')
        val b = body(ex)
        if (down) return reply(ex, 503, buildJsonObject { put("error", "down") })
        if (name !in OPEN_TOOLS && !authed(ex)) return reply(ex, 401, buildJsonObject { put("error", "unauthorised") })
        val t = tok(ex)
        val snap = snapshot
        if (snap != null && name !in SNAPSHOT_FAKE_READS && name !in OPEN_TOOLS) {
            (snap[name] as? JsonObject)?.let { snapshotServed.merge(name, 1, Int::plus); return reply(ex, 200, it) }
            if (name in RentafenE2e.READ_TOOLS) return no(ex) { notFoundError(this) }
            snapshotWritesRefused++
            return no(ex) { readOnlyError(this) }
        }
        val trip = b.str("trip_id") ?: tripId
        val device = ex.requestHeaders.getFirst("x-rentafen-device") ?: b.str("device").orEmpty()
        fun done(vararg kv: Pair<String, Any?>) = ok(ex, buildJsonObject {
            for ((k, v) in kv) when (v) {
                is JsonElement -> put(k, v); is Boolean -> put(k, v); is Number -> put(k, v); else -> put(k, v?.toString())
            }
        })
        when (name) {
            "app_redeem_handoff_link" -> {
                val h = b.str("token").orEmpty()
                if (handoffs[h] != false) return no(ex) { expiredError(this) }
                handoffs[h] = true
                ok(ex, signIn(device, noTrip = h in noTripHandoffs, desk = false))
            }
            "app_request_sign_in_code" -> {
                val email = b.str("email").orEmpty().trim().lowercase()
                if (!email.contains('@')) return no(ex) { invalidEmailError(this) }
                codeRequests++
                codeRows[email] = CodeRow(device, sixDigits())
                done("sent" to true, "sent_to" to email)
            }
            "app_verify_sign_in_code" -> {
                val email = b.str("email").orEmpty().trim().lowercase()
                val row = codeRows[email] ?: return no(ex) { refuseWithCode("expired", "ask for a new code", this) }
                if (row.code != b.str("code")?.filter { it.isDigit() }) {
                    if (++row.wrong >= 5) codeRows.remove(email)
                    return no(ex) { refuseWithCode(if (row.wrong >= 5) "too_many_attempts" else "wrong_code", "that code is not right", this) }
                }
                codeRows.remove(email)
                ok(ex, signIn(device, noTrip = email != knownEmail, desk = email == deskAgentEmail))
            }
            "app_session_state" -> ok(ex, buildJsonObject {
                val none = hasNoTrip(t)
                val enquired = t in noTripSessions && !none
                putJsonArray("trips") {
                    when {
                        none -> emptyArrayFirst(this)
                        enquired -> addNewTrip(this@FakeRentafenServer, this)
                        else -> addTripsForSession(this@FakeRentafenServer, ex, this)
                    }
                }
                put("no_trip", none)
                putJsonArray("checklist") {
                    if (none) emptyArraySecond(this) else if (enquired) addPushStep(this@FakeRentafenServer, this)
                    else addThreeSteps(this@FakeRentafenServer, this)
                }
                if (!none) put("home_trip_id", if (enquired) newTripId else tripId)
                put("session_expires_at", Instant.now().plusSeconds(30L * 86400).toString())
                put("step_up", stepUpJson(t))
                put("context", contextJson(t))
            })
            "get_trip_status_timeline" -> ok(ex, timelineJson(trip))
            "get_trip_options" -> ok(ex, optionsJson(trip))
            "compare_options" -> {
                compareCalls++
                val ids = b.arr("option_ids").mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                if (shortlist().count { ids.isEmpty() || it.second.str("option_id") in ids } < 2) return no(ex) { compareError() }
                val card = compareCard(ids)
                reply(ex, 200, buildJsonObject { put("ok", true); put("result", card); putJsonObject("card") { compareCard(card) } })
            }
            "app_confirm_sheet" -> {
                sheetCalls++
                val id = b.str("option_id").orEmpty().also { lastSheetOption = it }
                val f = optionFixtures.firstOrNull { it[0] == id } ?: return no(ex) { notFoundError(this) }
                val price = money((f[7] as Int).toDouble(), "GBP")
                val token = "ct_" + UUID.randomUUID().toString().replace("-", "")
                chooseTokens[token] = id
                ok(ex, buildJsonObject {
                    put("option_id", id); put("trip_id", trip); put("label", f[1] as String); put("aircraft_type", f[2] as String)
                    put("price_line", "$price all in")
                    put("read_back", "${f[1]}, $price all in, ${FakeDay.dowShort(FakeDay.DEP)}")
                    put("confirm_label", "Request confirmation"); put("undo_minutes", 10)
                    if (chooseRefusal != null) put("refusal", chooseRefusal) else put("confirm_token", token)
                })
            }
            "app_select_option" -> {
                selectCalls++
                if (chooseCommitError != null) return no(ex) { commitError() }
                val id = chooseTokens.remove(b.str("confirm_token").orEmpty()) ?: return no(ex) { confirmationExpiredError() }
                chosenOptionId = id; chosenState = "pending"
                val f = optionFixtures.first { it[0] == id }
                done("choice_recorded" to true, "option_id" to id, "state" to "pending", "undo_seconds_left" to 600,
                    "can_undo" to true, "can_withdraw" to withdrawAllowed,
                    "read_back" to "${f[1]}, ${money((f[7] as Int).toDouble(), "GBP")} all in")
            }
            "app_undo_option" -> {
                if (chosenState != "pending") return no(ex) { choiceWithTeamError() }
                undoCalls++; chosenState = null; chosenOptionId = null
                done("undone" to true)
            }
            "app_withdraw_choice" -> {
                withdrawCalls++
                if (chosenState == null || !withdrawAllowed) return no(ex) { nothingToWithdrawError() }
                chosenState = null; chosenOptionId = null
                done("withdrawn" to true)
            }
            "app_decline_option" -> {
                val id = b.str("option_id").orEmpty()
                val reason = b.str("reason")
                when {
                    reason == null -> {
                        declineSheetCalls++
                        ok(ex, buildJsonObject {
                            put("trip_id", trip); put("option_id", id); put("title", "Not for you?")
                            optionFixtures.firstOrNull { it[0] == id }?.let { put("label", it[1] as String) }
                            put("body", "Tell us why and we will look for something closer to what you want.")
                            putJsonArray("reasons") { addReasons(DECLINE_KEYS) }
                            put("send_label", "Send"); put("cancel_label", "Keep it"); put("can_send", true)
                        })
                    }
                    reason !in DECLINE_KEYS -> no(ex) { reasonsError(DECLINE_KEYS) }
                    else -> {
                        declineCalls++; declinedOptions[id] = reason; lastDeclineComment = b.str("comment")
                        done("declined" to true, "option_id" to id)
                    }
                }
            }
            "app_undo_decline" -> {
                undoDeclineCalls++
                done("undone" to (declinedOptions.remove(b.str("option_id").orEmpty()) != null))
            }
            "app_share_sheet" -> {
                val f = optionFixtures.firstOrNull { it[0] == b.str("option_id") } ?: return no(ex) { notFoundError(this) }
                ok(ex, buildJsonObject {
                    put("option_id", f[0] as String); put("trip_id", trip); put("label", f[1] as String); put("aircraft_type", f[2] as String)
                    put("price_line", money((f[7] as Int).toDouble(), "GBP")); put("max_recipients", 5)
                    shareSheet()
                })
            }
            "app_share_option" -> {
                shareCalls++
                val to = b.arr("to").mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim() }
                if (to.size > 5 || to.any { !it.contains('@') }) return no(ex) { shareError(to) }
                shareLinks++
                lastShare = Triple(trip, b.str("option_id").orEmpty(), to)
                done("shared" to true, "share_url" to "https://rentafen.example/s/" + UUID.randomUUID().toString().take(8),
                    "sent_count" to to.size, "tell_client" to if (to.isEmpty()) null else "Sent. They get a page with the aircraft, the route and the price.")
            }
            "app_options_signal" -> {
                signalCalls++
                ok(ex, buildJsonObject { put("poll_seconds", 30); putJsonArray("trips") { addTrips() } })
            }
            "app_operator_questions" -> ok(ex, operatorQuestionsJson())
            "app_fee_screen" -> ok(ex, fakeFeeScreen())
            "get_payment_link" -> { feeLinksMinted++; done("link" to "$base/__fake/invoice") }
            "app_payments_screen" -> ok(ex, fakePayments())
            "app_operator_payment_screen" -> ok(ex, fakeOpPayScreen())
            "app_operator_paid" -> {
                if (b.str("when") !in setOf("today", "yesterday", "earlier")) return no(ex) { whenError(this) }
                if (opPayHold) return done("recorded" to false, "tell_client" to HOLD_NOTICE)
                if (opPayState != "due") return done("recorded" to false, "already_noted" to true, "screen" to fakeOpPayScreen())
                opPayState = "told"; opPayNotes++
                done("recorded" to true, "screen" to fakeOpPayScreen())
            }
            "app_cancel_screen" -> ok(ex, cancelScreen())
            "app_cancel_request" -> {
                if (cancelExit() != "cancel") return no(ex) { noAgreementToCancelError(this) }
                if (cancelHold) return done("ok" to false, "tell_client" to HOLD_NOTICE, "screen" to cancelScreen())
                cancelRequestCalls++; cancelRequested = true; cancelRequestedNote = b.str("note")
                done("ok" to true, "screen" to cancelScreen())
            }
            "app_cancel_request_withdraw" -> {
                if (!cancelRequested) return no(ex) { nothingToWithdrawError() }
                cancelRequested = false; cancelRequestedNote = null
                done("withdrawn" to true, "screen" to cancelScreen())
            }
            "app_withdraw_enquiry" -> {
                if (cancelExit() == "cancel") return no(ex) { hasAgreementError(this) }
                withdrawEnquiryCalls++; enquiryWithdrawn = true
                done("withdrawn" to true, "screen" to cancelScreen())
            }
            "app_change_request_status" -> ok(ex, changeBlock())
            "app_change_request" -> {
                val kind = b.str("kind").orEmpty()
                val value = b.str("value") ?: b.int_("value")?.toString() ?: ""
                if (!changeBooked()) return no(ex) { notBookedError(this) }
                if (changeHold || changeBlocksNew()) return done("tell_client" to (if (changeHold) HOLD_NOTICE else CHANGE_SENT_LINE), "block" to changeBlock())
                if (kind !in FAKE_CHANGE_KINDS) return no(ex) { invalidError("please say what you would like to change", this) }
                changeValueError(kind, value)?.let { return no(ex) { invalidError(it, this) } }
                changeRequestCalls++
                changeStatus = "sent"; changeKind = kind; changeCurrent = changeNow(kind)
                changeRequested = value.takeIf { kind != "other" }
                changeNote = if (kind == "other") value else b.str("note")
                changeCan = null; changeAnswer = null; changeDiff = null; changeApplied = false
                done("sent" to true, "block" to changeBlock())
            }
            "app_change_request_decide" -> {
                val agree = b.str("decision") == "agree"
                if (changeStatus != "answered" || (agree && changeCan != true)) return no(ex) { noAnswerToAgreeError(this) }
                changeDecideCalls++; changeStatus = if (agree) "agreed" else "kept"
                done("decided" to true, "block" to changeBlock())
            }
            "app_change_request_withdraw" -> {
                if (changeStatus != "sent" && changeStatus != "with_operator") return no(ex) { nothingToWithdrawError() }
                changeStatus = "withdrawn"
                done("withdrawn" to true, "block" to changeBlock())
            }
            "app_refund_status" -> done("refund" to (fakeRefund() ?: JsonNull))
            "app_refund_btc_address" -> {
                if (refundState != "btc_address") return no(ex) { noRefundError(this) }
                val a = b.str("address").orEmpty().trim()
                if (!Regex("^(bc1[a-z0-9]{25,60}|[13][a-km-zA-HJ-NP-Z1-9]{25,34})$").matches(a)) return no(ex) { badAddressError(this) }
                refundAddressCalls++; refundAddress = a; refundState = "btc_received"
                done("changed" to true, "refund" to (fakeRefund() ?: JsonNull))
            }
            "get_trip_edit_sheet" -> {
                editSheetReads++
                editSheet(trip)?.let { ok(ex, it) } ?: no(ex) { notOnAccountError(this) }
            }
            "list_my_documents" -> ok(ex, buildJsonObject {
                putJsonArray("trips") {
                    if (fakeMoneyVisible(if (landed) "landed" else journeyStage ?: "booked")) tripWithMoney(this) else tripWithoutMoney(this)
                }
                put("passport_on_file", passportOnFile)
            })
            "get_document_link" -> {
                val kind = b.str("kind").orEmpty()
                if (kind.startsWith("passport")) return no(ex) { passportsNeverShownError(this) }
                if (docTitle(kind) == null) return no(ex) { noDocumentError(this) }
                documentLinksMinted++
                done("link" to "$base/__fake/receipt?kind=$kind")
            }
            "get_document_pdf" -> {
                val kind = b.str("kind").orEmpty()
                if (kind.startsWith("passport")) return no(ex) { passportsNeverShownError(this) }
                val title = docTitle(kind) ?: return no(ex) { noDocumentError(this) }
                if (t in staleSessions) return no(ex) {
                    refuseWithCode("step_up_required", "For your security, enter a fresh code from your email before opening your documents.", this)
                }
                documentPdfRefusal?.let {
                    return done("available" to false, "reason" to it, "title" to title,
                        "tell_client" to "This document is being checked. It opens here once it is ready.")
                }
                documentPdfServed++
                done("available" to true, "content_base64" to java.util.Base64.getEncoder().encodeToString(SpecimenPdf.build(title)),
                    "title" to title, "filename" to "Rentafen-$kind.pdf", "specimen" to true)
            }
            "upload_passport" -> {
                val bytes = runCatching { java.util.Base64.getDecoder().decode(b.str("content_base64").orEmpty()) }.getOrNull()
                if (bytes == null || passportFileType(bytes) == null) return no(ex) { passportFileError() }
                if (uploadDelayMs > 0) Thread.sleep(uploadDelayMs)
                val i = b.int_("traveller_index") ?: 0
                if (i == 0) passportOnFile = true else travellerScans.add(i)
                passportBytesSeen = bytes.size
                done("stored" to true, "tell_client" to "Stored safely. Only the team sees it, and it is deleted after the trip.")
            }
            "save_trip_passenger" -> {
                val i = b.int_("traveller_index") ?: -1
                if (i !in 0 until 4) return no(ex) { indexOutOfPartyError(this) }
                if (!passengersOpen) return done("saved" to false, "available" to false)
                val fields = b.filterKeys { it != "trip_id" && it != "traveller_index" }
                    .mapValues { (it.value as? JsonPrimitive)?.contentOrNull.orEmpty() }
                val bad = fields.filter { (k, v) -> !validDetail(k, v) }.keys.toList()
                if (bad.isNotEmpty()) return no(ex) { problemsError(bad, this) }
                savedDetails[i] = savedDetails[i].orEmpty() + fields
                saveCalls.add(fields.keys)
                done("saved" to true, "traveller" to travellerJson(i),
                    "all_complete" to (1..3).all { travellerJson(it).bool("complete") == true })
            }
            "get_trip_passengers" -> ok(ex, buildJsonObject {
                put("trip_id", trip); put("passengers_on_trip", 4)
                putJsonArray("travellers") { travellersArray(this) }
                put("can_add_in_app", passengersOpen)
                putJsonObject("prefill") { firstTravellerJson(this) }
                put("weights_needed", weightsNeeded)
            })
            "upload_signed_copy" -> {
                val files = b.arr("files").mapNotNull { (it as? JsonObject)?.str("content_base64") }
                    .map { runCatching { java.util.Base64.getDecoder().decode(it) }.getOrDefault(ByteArray(0)) }
                if (files.isEmpty() || files.any { it.isEmpty() }) return no(ex) { invalidError("add the signed pages as photos or a PDF", this) }
                if (uploadDelayMs > 0) Thread.sleep(uploadDelayMs)
                signedCopyFiles += files.size; signedCopyBytesSeen = files.sumOf { it.size }
                signedCopyCheckFail?.let { signedCopyRescans++; return done("received" to false, "state" to "needs_rescan", "tell_client" to it) }
                agreementState = "being_checked"
                if (secureState == "ready_to_sign") secureState = "being_checked"
                done("received" to true, "state" to "being_checked", "tell_client" to FAKE_ESIGN_TELL)
            }
            "get_signing_route" -> done("route" to (signingRoute ?: "in_app_esign"), "portal_state" to portalState,
                "paper_allowed" to portalPaperAllowed, "portal_url" to portalUrl,
                "tell_client" to if (portalUrl == null) "The operator has not opened its portal yet. We will tell you here." else null)
            "get_signing_link" -> {
                if (signingRoute == "operator_portal" && !portalPaperAllowed) return no(ex) { noPaperCopyError() }
                signingLinksMinted++
                done("link" to "$base/__fake/receipt?kind=agreement")
            }
            "confirm_portal_signed" -> {
                if (signingRoute != "operator_portal" || portalState != "portal_open") return no(ex) { notWaitingError(this) }
                portalClaims++; portalState = "portal_claimed"
                secureState = "being_checked"; agreementState = "being_checked"
                done("recorded" to true)
            }
            "choose_paper_signing" -> {
                if (signingRoute == "operator_portal" && !portalPaperAllowed) return no(ex) { noPaperCopyError() }
                paperChoices++; signingRoute = "wet_ink_scan"
                done("recorded" to true)
            }
            "app_esign_state" -> done("status" to esignStatus, "tell_client" to if (esignStatus == "signed") FAKE_ESIGN_TELL else null)
            "app_esign_begin" -> {
                if (t in staleSessions) return no(ex) {
                    refuseWithCode("step_up_required", "For your security, enter a fresh code from your email before signing.", this)
                }
                esignBegins++
                when {
                    esignKey == null -> done("available" to false, "reason" to "no_device_key",
                        "tell_client" to "This device has no signing key yet. Connect it in the app, or choose the paper copy.")
                    signingRoute != null && signingRoute != "in_app_esign" -> done("available" to false, "reason" to "not_this_route",
                        "tell_client" to "This contract is signed another way. Open it from your trip.")
                    else -> {
                        val resumed = esignStatus == "open"
                        esignStatus = "open"
                        done("available" to true, "signature_id" to FAKE_ESIGN_ID, "key_id" to FAKE_ESIGN_KEY_ID,
                            "pdf_sha256" to fakeSha256(SpecimenPdf.build(docTitle("agreement")!!)), "page_count" to 2,
                            "consent_text" to FAKE_CONSENT_TEXT, "consent_sha256" to fakeSha256(FAKE_CONSENT_TEXT.encodeToByteArray()),
                            "resumed" to resumed)
                    }
                }
            }
            "app_esign_event" -> {
                if (b.str("signature_id") != FAKE_ESIGN_ID) return no(ex) { notFoundError(this) }
                esignEvents.add(b.str("event").orEmpty())
                done("recorded" to true)
            }
            "app_esign_sign" -> {
                if (esignSealUnavailable) return refuseInApp(ex, "seal_unavailable",
                    "We could not seal the signature just now. Nothing was signed; choose the paper copy instead.")
                if (b.str("signature_id") != FAKE_ESIGN_ID || b.str("key_id") != FAKE_ESIGN_KEY_ID) return no(ex) { notFoundError(this) }
                val name = b.str("signer_name").orEmpty().trim()
                if (name.isEmpty() || b.str("device_signature").isNullOrEmpty()) return no(ex) { invalidError("type your name and sign", this) }
                esignSignedName = name
                esignPngBytes = runCatching { java.util.Base64.getDecoder().decode(b.str("signature_png").orEmpty()).size }.getOrDefault(0)
                esignAppVersion = ex.requestHeaders.getFirst("x-rentafen-app-version")
                esignStatus = "signed"; agreementState = "signed"
                done("signed_in_app" to true, "may_say_signed" to true, "state" to "signed", "tell_client" to FAKE_ESIGN_TELL)
            }
            "app_register_signing_key" -> {
                val key = runCatching {
                    java.security.KeyFactory.getInstance("EC").generatePublic(
                        java.security.spec.X509EncodedKeySpec(java.util.Base64.getDecoder().decode(b.str("public_key").orEmpty())))
                }.getOrNull() ?: return no(ex) { publicKeyError() }
                esignKey = key
                done("key_id" to FAKE_ESIGN_KEY_ID, "key_storage" to (b.str("key_storage") ?: "software"))
            }
            "app_signing_key_state" -> ok(ex, buildJsonObject {
                put("platform_supported", true)
                val ch = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
                put("challenge", java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(ch))
                if (esignKey != null) putJsonObject("key") { put("key_id", FAKE_ESIGN_KEY_ID) } else put("key", JsonNull)
            })
            "app_signing_key_check" -> {
                val k = esignKey ?: return no(ex) { notFoundError(this) }
                val good = runCatching {
                    java.security.Signature.getInstance("SHA256withECDSA").run {
                        initVerify(k)
                        update(SigningPayload.keyCheck(b.str("key_id").orEmpty(), b.str("challenge").orEmpty()))
                        verify(java.util.Base64.getDecoder().decode(b.str("signature").orEmpty()))
                    }
                }.getOrDefault(false)
                done("verified" to good)
            }
            "app_step_up_state" -> ok(ex, stepUpJson(t))
            "app_step_up_request" -> {
                stepUpRequests++
                stepUpRows[t] = CodeRow(device, sixDigits())
                done("sent" to true, "sent_to" to profileEmail)
            }
            "app_step_up_verify" -> {
                val row = stepUpRows[t] ?: return no(ex) { refuseWithCode("expired", "ask for a new code", this) }
                if (row.code != b.str("code")?.filter { it.isDigit() }) {
                    if (++row.wrong >= 5) stepUpRows.remove(t)
                    return no(ex) { refuseWithCode(if (row.wrong >= 5) "too_many_attempts" else "wrong_code", "that code is not right", this) }
                }
                stepUpRows.remove(t); staleSessions.remove(t)
                done("verified" to true)
            }
            "app_email_change_request" -> {
                if (t in staleSessions) return no(ex) { stepUpEmailError(this) }
                val email = b.str("new_email").orEmpty().trim().lowercase()
                if (!email.contains('@')) return no(ex) { invalidError("enter the new email address", this) }
                emailChangeRows[t] = email to CodeRow(device, sixDigits())
                done("sent" to true, "sent_to" to email)
            }
            "app_email_change_verify" -> {
                val (email, row) = emailChangeRows[t]?.takeIf { it.first == b.str("new_email")?.trim()?.lowercase() }
                    ?: return no(ex) { refuseWithCode("expired", "ask for a new code", this) }
                if (row.code != b.str("code")?.filter { it.isDigit() }) {
                    if (++row.wrong >= 5) emailChangeRows.remove(t)
                    return no(ex) { refuseWithCode(if (row.wrong >= 5) "too_many_attempts" else "wrong_code", "that code is not right", this) }
                }
                emailChangeRows.remove(t); profileEmail = email; profileUpdates++
                done("changed" to true, "profile" to profileJson())
            }
            "get_my_profile" -> ok(ex, profileJson())
            "app_update_my_profile" -> {
                b.str("first_name")?.let { profileFirst = it.trim() }
                b.str("last_name")?.let { profileLast = it.trim() }
                b.str("phone")?.let { profilePhone = it.trim().ifEmpty { null } }
                profileUpdates++
                done("saved" to true, "profile" to profileJson())
            }
            "get_my_preferences" -> done("preferences" to profileJsonPrefs(this), "preference_defaults" to profileJsonDefaults())
            "set_preference" -> {
                val key = b.str("key").orEmpty()
                val value = b.str("value").orEmpty()
                if (key.isBlank()) return no(ex) { invalidError("key is required", this) }
                if (key == "preferred_contact_channel" && value !in setOf("email", "chat", "phone")) return no(ex) { invalidChannelError(this) }
                profilePrefs[key] = value; profileUpdates++
                done("saved" to true, "preferences" to profileJsonPrefs(this))
            }
            "app_delete_account" -> {
                if (b.bool("confirm") != true) return no(ex) { confirmDeleteError(this) }
                if (t in staleSessions) return no(ex) { stepUpDeleteError(this) }
                accountDeletes++; sessions.remove(t)
                done("deleted" to true)
            }
            "app_sign_out" -> { sessions.remove(t); done("signed_out" to true) }
            "app_allow_push" -> {
                val token = b.str("push_token")
                if (b.str("push_platform") !in setOf("fcm", "apns") || token.isNullOrBlank()) return no(ex) { pushRequiredError(this) }
                pushToken = token; pushRegistrations.add(token)
                done("allowed" to true)
            }
            "app_register_voip" -> done("registered" to !b.str("voip_token").isNullOrBlank())
            "app_help_sheet" -> ok(ex, helpSheet(trip))
            "app_call_offer" -> ok(ex, callOfferCard())
            "app_call_start" -> {
                callStarts++
                if (!callFree) { callState = "nobody_free"; return no(ex) { nobodyFreeError(this) } }
                callState = "finding"
                ok(ex, JsonObject(callStateJson() + ("login_token" to JsonPrimitive("vlt_" + UUID.randomUUID()))))
            }
            "app_call_answer" -> { callState = if (callAnswerHeld) "ringing_agent" else "connected"; ok(ex, callStateJson()) }
            "app_call_state" -> {
                callState = when (callState) {
                    "finding" -> "ringing_agent"
                    "ringing_agent" -> if (callAnswerHeld) "ringing_agent" else "connected"
                    else -> callState
                }
                ok(ex, callStateJson())
            }
            "app_call_hang_up" -> {
                if (b.bool("decline") == true && b.str("call_ref") == ringRef) ringDeclined = true
                callState = "ended"
                ok(ex, callStateJson())
            }
            "app_call_book" -> {
                val slot = callSlots.firstOrNull { it.first == b.str("slot") } ?: return no(ex) { invalidError("pick one of the times offered", this) }
                callBookedAt = slot.first
                ringRef = "CB" + UUID.randomUUID().toString().take(6).uppercase(); ringDeclined = false; ringJoined = false
                done("booked" to true, "at" to slot.first, "line" to "Booked. Sophie calls you here in the app ${slot.second}.")
            }
            "app_call_incoming" -> {
                val until = System.currentTimeMillis() + (b.int_("wait_ms") ?: 0).coerceIn(0, 25_000)
                while (!(ringRef != null && !ringDeclined && !ringJoined) && System.currentTimeMillis() < until) Thread.sleep(200)
                val ref = ringRef
                if (ref != null && !ringDeclined && !ringJoined) {
                    done("ringing" to true, "call_ref" to ref, "headline" to "Sophie is calling", "body" to "The call you booked, here in the app.", "ends_in_s" to 30)
                } else done("ringing" to false)
            }
            "app_call_join" -> {
                if (b.str("call_ref") != ringRef || ringDeclined) return no(ex) { ringOverError(this) }
                ringJoined = true; callState = "connected"
                ok(ex, JsonObject(callStateJson() + ("login_token" to JsonPrimitive("vlt_" + UUID.randomUUID()))))
            }
            "app_desk_session" -> {
                val d = b.str("desk_device").orEmpty()
                if (!d.startsWith("vd_")) return no(ex) { deskDeviceError(this) }
                if (!hasDesk(t)) return no(ex) { notFoundError(this) }
                deskSessionsMinted++
                done("token" to (desk?.sessionFor(d) ?: ("dsk_s_" + UUID.randomUUID().toString().replace("-", ""))),
                    "agent" to buildJsonObject { agentBody(this) })
            }
            "app_review_ask" -> done("recorded" to true)
            "app_rate_trip" -> {
                if (!landed && journeyStage !in setOf("landed", "closed")) return no(ex) { notLandedError(this) }
                val stars = b.int_("stars")
                if (stars == null || stars !in 1..5) return no(ex) { starsRangeError(this) }
                rateCalls++; ratedStars = stars
                b.str("note")?.let { ratedNote = it }; ratedComment = b.str("comment")
                ratedTopics = b.arr("topics").mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                done("recorded" to true, "rating" to buildJsonObject { feedbackSection(this) })
            }
            "get_post_trip" -> ok(ex, postTripJson())
            "app_web_handoff" -> done("url" to b.str("url"))
            "get_trip_messages" -> ok(ex, buildJsonObject {
                put("trip_id", trip)
                put("messages", JsonArray(synchronized(messages) { messages.takeLast(b.int_("limit") ?: 100) }))
            })
            else -> no(ex) { refuseWithCode("unknown_tool", name, this) }
        }
    }

    /** A new session for a redeemed link or a checked code. */
    private fun signIn(device: String, noTrip: Boolean, desk: Boolean): JsonObject {
        val s = "vapp_s_" + UUID.randomUUID().toString().replace("-", "")
        sessions[s] = device
        if (noTrip) noTripSessions.add(s)
        if (desk) deskSessions.add(s)
        return buildJsonObject {
            put("session_token", s)
            if (!noTrip) { put("trip_id", tripId); put("trip", getTrip()) }
        }
    }

    private fun timelineJson(trip: String): JsonObject = buildJsonObject {
        val stage = if (trip == newTripId) secondTripStage ?: "enquiry" else if (landed) "landed" else journeyStage ?: "booked"
        val at = JOURNEY_STAGES.indexOf(stage)
        put("trip_id", trip); put("current_step", stage)
        putJsonArray("steps") {
            JOURNEY_STAGES.forEachIndexed { i, s ->
                addJsonObject {
                    put("key", s); put("label", JOURNEY_LABELS[s] ?: s)
                    put("state", if (i < at) "done" else if (i == at) "current" else "upcoming")
                }
            }
        }
        put("departure", FakeDay.iso(FakeDay.DEP) + "T10:00:00Z"); put("departure_time_known", true)
        if (trip == tripId && (journeyStage == null || stageReached(this@FakeRentafenServer, "booked"))) {
            if (flightDay in setOf("brief", "brief_fbo", "both")) putJsonObject("brief") { flightBrief(this@FakeRentafenServer, this) }
            if (flightDay in setOf("disruption", "both")) putJsonObject("disruption") { delayConfirmed(this) }
        }
    }

    private fun optionsJson(trip: String): JsonObject = buildJsonObject {
        val second = trip == newTripId
        val opts = if (second) optionFixtures.take(secondOptionCount).mapIndexed { i, f -> optionJson(f, i) }
            else shortlist().map { it.second }
        put("trip_id", trip)
        put("shortlist_state", if (opts.isEmpty()) "none" else "ready")
        put("options", JsonArray(opts))
        opts.firstOrNull { it.bool("recommended") == true }?.let {
            put("recommended_option_id", it.str("option_id")); put("recommended_reason", it.str("recommended_reason"))
        }
        put("more_available", 0)
        put("options_version", if (second) "v2-$secondOptionCount" else optionsVersion())
    }

    /** The first trip's options version; it moves whenever the offered count does. */
    private fun optionsVersion(): String = "v1-$optionCount"

    private fun helpSheet(trip: String): JsonObject = buildJsonObject {
        put("trip_id", trip)
        put("desk_open_now", helpDeskOpen)
        put("hours_line", "The team is here 08:00 to 20:00 UK time, every day.")
        put("reply_line", if (helpDeskOpen) "We usually reply within 15 minutes." else "We reply from 08:00 UK time.")
        put("travel_day", helpTravelDay)
        put("travel_day_line", if (helpTravelDay) "It is your travel day, so the team answers straight away." else null)
        put("call", if (callFree) "call_now" else "book_a_call")
        put("call_line", if (callFree) "Sophie is free to talk now, here in the app." else "Pick a time and Sophie calls you here in the app.")
        put("call_offer", callOfferCard())
        helpPriority?.let { (sent, read) -> putJsonObject("last_priority_message") { put("sent_at", sent); put("read_at", read.ifEmpty { null }) } }
    }

    private fun postTripJson(): JsonObject = buildJsonObject {
        val flown = landed || journeyStage in setOf("landed", "closed")
        put("available", flown)
        if (!flown) return@buildJsonObject
        put("flight_label", "London Luton → Nice · ${FakeDay.dowShort(FakeDay.DEP)}")
        putJsonObject("rating") { feedbackSection(this) }
        putJsonObject("return_chip") { returnPlanSection(this) }
        if (feeState == "paid" || journeyStage != null) putJsonObject("receipt") { receiptSection(this) }
        putJsonObject("agreement") { agreementSection(this) }
        putJsonObject("passport_notice") { deletionSection(this) }
        put("records_label", "Your records")
    }

    /** Display title of each document kind the fake can serve; null for other kinds. */
    private fun docTitle(kind: String): String? = when (kind) {
        "agreement" -> "Charter agreement"
        "brokerage_fee_receipt" -> "Deposit receipt"
        "brokerage_fee_invoice" -> "Deposit invoice"
        "balance_confirmation" -> "Balance confirmation"
        "refund_receipt" -> "Refund receipt"
        else -> null
    }

    /** Whether a traveller detail can be stored as given. */
    private fun validDetail(k: String, v: String): Boolean = when (k) {
        "date_of_birth" -> runCatching { java.time.LocalDate.parse(v) < java.time.LocalDate.now() }.getOrDefault(false)
        "passport_expiry" -> runCatching { java.time.LocalDate.parse(v); true }.getOrDefault(false)
        "passport_number" -> Regex("^[A-Za-z0-9]{5,12}$").matches(v)
        "nationality" -> Regex("^[A-Za-z]{2,3}$").matches(v)
        "weight_kg" -> v.toDoubleOrNull()?.let { it in 1.0..300.0 } == true
        "bags" -> v.toIntOrNull()?.let { it in 0..10 } == true
        else -> v.isNotBlank()
    }

    // ───────── Builders named by the option, compare and question parts ─────────

    private fun optionJsonLegs(f: List<Any?>, b: JsonArrayBuilder) {
        b.add(buildJsonObject {
            put("from", "LTN")
            put("to", "NCE")
            put("date", FakeDay.iso(FakeDay.DEP))
            // The departure is always 10:00 UTC on the fixed departure day.
            put("depart_at", FakeDay.iso(FakeDay.DEP) + "T10:00:00Z")
            put("flight_time_min", f[10] as Int)
        })
    }

    private fun optionJsonIncluded(f: List<Any?>, b: JsonArrayBuilder) {
        (f[13] as List<*>).forEach { b.add(JsonPrimitive(it as String)) }
    }

    private fun optionJsonNotIncluded(b: JsonArrayBuilder) {
    }

    private fun optionJsonNotes(b: JsonArrayBuilder) {
        b.add(JsonPrimitive("All-in price for the whole aircraft"))
    }

    private fun compareCardColumnCells(rows: List<String>, f: List<Any?>, server: FakeRentafenServer, b: JsonObjectBuilder) {
        for (r in rows) b.put(r, compareCardCell(server, f, r))
    }

    private fun compareCardPriceValue(f: List<Any?>) = (f[7] as Int).toDouble()
    private fun compareCardFlightTimeValue(f: List<Any?>) = (f[10] as Int).toDouble()
    private fun compareCardSeatsValue(f: List<Any?>) = (f[6] as Int).toDouble()
    private fun compareCardCabinHeightValue(f: List<Any?>) = f[11] as Double
    private fun compareCardBaggageValue(f: List<Any?>) = f[12] as Double
    private fun compareCardAgeValue(f: List<Any?>) = (f[4] as Int).toDouble()
    private fun compareCardRangeValue(server: FakeRentafenServer, f: List<Any?>) =
        server.FAKE_MODEL_FIGURES[f[2]]?.first?.toDouble() ?: 0.0
    private fun compareCardCruiseSpeedValue(server: FakeRentafenServer, f: List<Any?>) =
        server.FAKE_MODEL_FIGURES[f[2]]?.second?.toDouble() ?: 0.0

    /** Marks every asked operator question answered with [text]. */
    fun operatorAnswers(text: String) {
        for (q in operatorQuestions) if (q.state == "asked") {
            q.answer = text; q.answeredAt = Instant.now().toString(); q.state = "answered"
        }
    }

    // Java-style setters the proof runs call.
    @JvmName("proofJourneyStage") fun setJourneyStage(s: String?) {
        journeyStage = s; landed = s == "landed"; FakeDay.stage = s
    }
    @JvmName("proofOptionCount") fun setOptionCount(n: Int) { optionCount = n }
    @JvmName("proofSecondTripStage") fun setSecondTripStage(s: String?) { secondTripStage = s }
    @JvmName("proofChangeStatus") fun setChangeStatus(s: String?) {
        changeStatus = s
        if (s != null && changeRequested == null) { changeKind = "time"; changeCurrent = changeNow("time"); changeRequested = "11:00" }
    }
    @JvmName("proofChangeCan") fun setChangeCan(v: Boolean?) { changeCan = v }
    @JvmName("proofChangeDiff") fun setChangeDiff(v: Double?) { changeDiff = v }
    @JvmName("proofChangeApplied") fun setChangeApplied(v: Boolean) { changeApplied = v }
    @JvmName("proofOperatorAnswer") fun setOperatorAnswer(v: String?) { operatorAnswer = v }
    @JvmName("proofDocumentPdfRefusal") fun setDocumentPdfRefusal(v: String?) { documentPdfRefusal = v }
}

val FAKE_REFUND_STATES = setOf(
    "card_pending", "card_sent", "card_arrived",
    "bank_pending", "bank_sent", "bank_arrived",
    "btc_address", "btc_received", "btc_sent", "btc_arrived"
)

private const val ASKED_LINE = "With the operator. Operators usually answer within a few working hours, and we will tell you here."

// Placeholder photo per key, drawn in code and cached.
private val fakePhotos = ConcurrentHashMap<String, ByteArray>()

/**
 * The Kotlin getOrPut on a ConcurrentMap can run the drawing block more than once when two threads
 * race on the same key. Only one result is kept and returned, and both drawings are identical. Any
 * key gets its own cache entry, including unknown keys that fall back to the default sky.
 */
fun fakePhoto(key: String): ByteArray = fakePhotos.getOrPut(key) {
    val w = 640; val h = 400
    // This image type has no alpha channel, so the PNG is opaque.
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    fun c(rgb: Int) = Color(rgb)
    fun sky(top: Int, bottom: Int, toY: Int) {
        g.paint = GradientPaint(0f, 0f, c(top), 0f, toY.toFloat(), c(bottom))
        g.fillRect(0, 0, w, toY)
    }
    when (key) {
        "NCE" -> { // Nice - sun over the sea
            // The sun spans y 170 to 260, and the sea is filled from y 230 afterwards. That paints
            // over the sun's lower 30 px, so the sun sits on the horizon. The order of these fills
            // matters.
            sky(0x1E3A6E, 0xF2A65A, 230)
            g.color = c(0xFFD27A); g.fillOval(420, 170, 90, 90)
            g.paint = GradientPaint(0f, 230f, c(0x1F6F8B), 0f, h.toFloat(), c(0x0B2E40))
            g.fillRect(0, 230, w, h - 230)
            g.color = c(0x2B2B33)
            g.fillPolygon(intArrayOf(0, 120, 260, 0), intArrayOf(230, 175, 230, 230), 4)
        }
        "GVA" -> { // Geneva - mountains over the lake
            sky(0x9CC4E4, 0xE8F1F8, 260)
            g.color = c(0xF7F9FB)
            g.fillPolygon(intArrayOf(0, 140, 260, 380, 520, 640, 640, 0), intArrayOf(260, 120, 210, 90, 200, 140, 260, 260), 8)
            g.color = c(0x6E8496)
            // These darker faces are drawn after the white range so they shade it. Drawing them
            // first would let the range cover them.
            g.fillPolygon(intArrayOf(0, 140, 200, 60), intArrayOf(260, 120, 200, 260), 4)
            g.fillPolygon(intArrayOf(330, 380, 460, 400), intArrayOf(260, 90, 260, 260), 4)
            g.paint = GradientPaint(0f, 260f, c(0x3C7FA8), 0f, h.toFloat(), c(0x1D4C6B))
            g.fillRect(0, 260, w, h - 260)
        }
        "TAIL" -> { // Tail - a jet over the runway
            sky(0x5F7F9F, 0xC9D3DD, 250)
            g.color = c(0x4A4D52); g.fillRect(0, 250, w, h - 250)
            g.color = c(0xEDEFF2)
            g.fillRoundRect(140, 190, 360, 46, 46, 46)
            g.fillPolygon(intArrayOf(440, 500, 520, 470), intArrayOf(196, 120, 120, 200), 4)
            g.fillPolygon(intArrayOf(260, 360, 390, 300), intArrayOf(215, 215, 290, 290), 4)
        }
        else -> { // default - sky only
            // The default gradient runs the full height, with no ground.
            sky(0x44546A, 0xA9B4C2, h)
        }
    }
    // The image is encoded from img, not g, so releasing the graphics first does not affect the
    // output.
    g.dispose()
    ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

// Lower-case hex SHA-256 of the bytes.
fun fakeSha256(b: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

// The operator's answer card for the current operatorAnswer, or null when there is none.
internal fun FakeRentafenServer.fakeOperatorAnswer(): JsonObject? {
    val key = operatorAnswer ?: return null
    val ac = "Citation XLS+"
    val date = FakeDay.dowShort(FakeDay.DEP)
    val tell = "Nothing changes unless you tell us here that you accept."
    // The else branch covers "asked" and any unrecognised key.
    val card = when (key) {
        "confirmed" -> AnswerCard(
            header = "Available · $ac",
            eyebrow = "Confirmed",
            title = "Your aircraft is available",
            body = "The operator confirmed the $ac for $date at \u00A318,400 all in. Your deposit comes next.",
            turn = null,
        )
        "conditions_changed" -> AnswerCard(
            header = "Conditions changed · $ac",
            eyebrow = "The operator came back",
            title = "Available, with one change",
            body = "The operator can fly for $date, but departs at 11:30 instead of 10:00. Price unchanged, \u00A318,400 all in. The operator's reason: a slot at Nice. $tell",
            turn = "Over to you: tell us if you accept the change",
        )
        "not_available" -> AnswerCard(
            header = "Not available · pick another",
            eyebrow = "The operator came back",
            title = "The $ac is no longer available",
            body = "The operator cannot fly the $ac for $date. Your other options are still here. Tell us here which one you would like next.",
            turn = "Over to you: tell us which option you would like next",
        )
        "price_changed" -> AnswerCard(
            header = "Price changed · $ac",
            eyebrow = "The operator came back",
            title = "The price has changed",
            body = "The $ac is available, but the operator now quotes \u00A319,250 all in (was \u00A318,400). The operator's reason: the crew must position from Geneva. $tell",
            turn = "Over to you: tell us if you accept the change",
        )
        else -> AnswerCard( // asked
            header = "Checking availability · $ac",
            eyebrow = "Checking availability",
            title = "We have asked the operator",
            body = "$ac, \u00A318,400 all in, $date. They confirm the aircraft, crew and price, usually within a few hours. Nothing is booked yet.",
            turn = null,
        )
    }
    return buildJsonObject {
        put("key", key)
        put("header", card.header)
        put("eyebrow", card.eyebrow)
        put("title", card.title)
        put("body", card.body)
        // Steps before `done` are finished; the step at `done` is the current one.
        putJsonArray("steps") {
            val labels = listOf("Asked the operator", "Operator confirms aircraft, crew and price", "You pay the deposit")
            // A confirmed answer marks the first two steps done and makes the deposit step
            // current. Every other answer marks only the first step done and makes the operator
            // step current, so exactly one step is ever "now".
            val done = if (key == "confirmed") 2 else 1
            labels.forEachIndexed { i, label ->
                add(buildJsonObject { put("text", label); put("done", i < done); put("now", i == done) })
            }
        }
        put("asked_at_text", "Asked 14:02")
        put("option_id", "0a7e0000-0000-4000-8000-00000000000a")
        put("option_letter", "A")
        put("aircraft", ac)
        put("was_price_text", if (key == "price_changed" || key == "conditions_changed") "\u00A318,400" else null)
        // A changed price shows £18,400 then £19,250. Changed conditions show £18,400 on both
        // sides because the price is unchanged. Other answers show no prices.
        put("now_price_text", if (key == "price_changed") "\u00A319,250" else if (key == "conditions_changed") "\u00A318,400" else null)
        put("can_accept", false)
        put("accept_label", null as String?)
        put("can_go_back", false)
        put("back_label", null as String?)
        // This is true for exactly the keys whose card carries a turn line.
        put("client_turn", key in setOf("price_changed", "conditions_changed", "not_available"))
        put("turn_text", card.turn)
    }
}

private data class AnswerCard(val header: String, val eyebrow: String, val title: String, val body: String, val turn: String?)

const val FAKE_ESIGN_ID = "5e5e5e5e-0000-4000-8000-00000000e51e"

const val FAKE_ESIGN_KEY_ID = "6f1d6a52-3b1e-4c5e-9a0b-1f2e3d4c5b6a"

const val FAKE_CONSENT_TEXT = "I have read the whole agreement. I agree to sign it electronically. I intend my typed name and the signature I draw here, made on this phone after its own unlock check, to be my signature on this agreement. I understand I can ask for a paper copy to sign instead."

const val FAKE_ESIGN_TELL = "Thank you. We have emailed you a copy. We check it with the operator before we confirm anything."

val FAKE_CHANGE_KINDS = setOf("time", "passengers", "date", "other")

private const val CHANGE_SENT_LINE = "The team has your request. We will ask the operator and come back with yes or no, and any price difference. Your trip stays as it is until you agree."
