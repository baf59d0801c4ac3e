package ai.rentafen.app

import com.sun.net.httpserver.HttpServer
import java.security.PublicKey
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject

/**
 * Scripted stand-in for the Rentafen backend, served from a local [HttpServer].
 */
class FakeRentafenServer : AutoCloseable {
    /** A one-time code issued to a device, with its count of wrong attempts. */
    private class CodeRow(
        val device: String,
        val code: String,
        var wrong: Int = 0,
    )

    /**
     * A val, so one server instance serves for this object's whole life.
     */
    private val srv: HttpServer

    /** Issued handoff tokens and their completion flag. */
    private val handoffs = ConcurrentHashMap<String, Boolean>()
    /** conversationId -> session token. */
    private val sessions = ConcurrentHashMap<String, String>()

    /** The fake booking's trip id. */
    private val tripId: String

    /** Conversation log the refresh path returns. */
    private val turns: MutableList<JsonObject> = mutableListOf()

    @Volatile private var down = false

    /** What the scripted transcription pass "transcribes". */
    @Volatile private var transcript: String = ""

    /** HTTP status the transcription stand-in answers with. */
    @Volatile private var transcribeStatus = 0

    /** Byte length of the last WAV part the transcription stand-in received. */
    @Volatile private var transcribeWavBytes = 0

    /** How many times the transcription stand-in was reached. */
    @Volatile private var transcribeCalls = 0

    /** Delay before the transcription stand-in answers. */
    @Volatile private var transcribeDelayMs = 0L

    /** Delay before the message routes emit their first frame. */
    @Volatile private var uploadDelayMs = 0L

    /** Delay between a turn's frames. */
    @Volatile private var turnDelayMs = 0L

    /** turnId of the most recent send. */
    @Volatile private var latestTurnId: String? = null

    /** (turnId, rating, comment) accepted by the scripted rating endpoint. */
    private val ratings = java.util.Collections.synchronizedList(mutableListOf<Triple<String, Int, String?>>())

    /** Comments at or below this rating are asked for (0 = never). */
    @Volatile private var askCommentAtOrBelow = 0

    /** HTTP status for the rating endpoint. */
    @Volatile private var ratingStatus = 0

    /** Message bodies the scripted message routes received, in order. */
    private val messages = java.util.Collections.synchronizedList(mutableListOf<JsonObject>())

    /** Which photo the scripted summary returns as the hero asset. */
    @Volatile private var heroSource: String = ""

    /** Times a destination photo was fetched. */
    @Volatile private var destinationImageFetches = 0

    @Volatile private var tailPhotoBroken = false

    @Volatile private var passportOnFile = false

    @Volatile private var landed = false

    /**
     * Stars and comment are two separate volatile writes. A reader on another thread can see a new
     * star count paired with the previous comment, because nothing here updates them as one.
     */
    @Volatile private var ratedStars: Int? = null
    @Volatile private var ratedComment: String? = null

    /** Trip rating calls the fake saw. */
    @Volatile private var rateCalls = 0

    @Volatile private var ratedNote: String? = null

    @Volatile private var ratedTopics: List<String> = emptyList()

    /** Cancellation fee terms the endpoint returns; null when none are offered. */
    @Volatile private var cancelTerms: String? = null

    @Volatile private var cancelRequested = false

    /** The note the scripted cancellation request took. */
    @Volatile private var cancelRequestedNote: String? = null

    @Volatile private var enquiryWithdrawn = false

    /** Hold the cancellation request mid-flight. */
    @Volatile private var cancelHold = false

    @Volatile private var cancelRequestCalls = 0
    @Volatile private var withdrawEnquiryCalls = 0

    @Volatile private var changeStatus: String? = null
    @Volatile private var changeKind: String = ""
    @Volatile private var changeCurrent: String? = null
    @Volatile private var changeRequested: String? = null

    /** The reason the scripted change request took. */
    @Volatile private var changeNote: String? = null

    @Volatile private var changeCan: Boolean? = null

    @Volatile private var changeAnswer: String? = null

    /** The fare difference of the change. */
    @Volatile private var changeDiff: Double? = null

    @Volatile private var changeApplied = false

    /** Hold the scripted change request mid-flight. */
    @Volatile private var changeHold = false

    @Volatile private var changeRequestCalls = 0
    @Volatile private var changeDecideCalls = 0

    @Volatile private var refundState: String? = null
    @Volatile private var refundSigned = false

    @Volatile private var refundAddress: String? = null

    @Volatile private var refundAddressCalls = 0

    @Volatile private var journeyStage: String? = null

    /** Options the scripted inventory turn offered (0 = none offered yet). */
    @Volatile private var optionCount = 0

    @Volatile private var signalCalls = 0

    /** Options a completed comparison pass offered (0 = none yet). */
    @Volatile private var secondOptionCount = 0
    @Volatile private var operatorAnswer: String? = null
    @Volatile private var compareCalls = 0
    @Volatile private var chooseRefusal: String? = null
    @Volatile private var chooseCommitError: String? = null
    @Volatile private var chosenOptionId: String? = null
    @Volatile private var chosenState: String? = null
    /**
     * Each write copies the backing array. A loop over it walks a fixed snapshot and is not
     * disturbed by questions added meanwhile.
     */
    private val operatorQuestions = java.util.concurrent.CopyOnWriteArrayList<FakeQuestion>()
    @Volatile private var operatorHold = false
    @Volatile private var askCalls = 0

    @Volatile private var focusTurns = 0

    /** Share-link calls, links minted, and the args the last call took. */
    @Volatile private var shareCalls = 0
    @Volatile private var shareLinks = 0
    /**
     * All three arguments travel in one Triple that is replaced whole. A reader sees them all from
     * the same call, never a mix of two calls.
     */
    @Volatile private var lastShare: Triple<String, String, List<String>>? = null

    @Volatile private var sheetCalls = 0

    @Volatile private var selectCalls = 0

    @Volatile private var undoCalls = 0

    @Volatile private var withdrawCalls = 0
    @Volatile private var withdrawAllowed = false
    @Volatile private var lastSheetOption: String? = null

    /**
     * Backed by ConcurrentHashMap, which rejects null keys and null values.
     */
    private val declinedOptions = ConcurrentHashMap<String, String>()
    @Volatile private var declineSheetCalls = 0
    @Volatile private var declineCalls = 0
    @Volatile private var undoDeclineCalls = 0

    @Volatile private var lastDeclineComment: String? = null

    /**
     * A read-only val that starts empty, and no member here can add to it. Every lookup returns
     * null.
     */
    private val chooseTokens: Map<String, String> = emptyMap()

    @Volatile private var noStatusLine = false
    @Volatile private var statusHoldHours = 0L

    /** Status code -> (caption, next-step instruction, discriminating word). */
    private val FAKE_NEXT_STEP: Map<String, Triple<String, String, String>> = mapOf(
        "released" to Triple("Watching", "Nothing further is needed while it watches", "needed"),
        "in_orbit" to Triple("In orbit", "There is nothing for you to do", "nothing"),
        "stalled" to Triple("Stalled",
            "This listing is stalled. No further action is allowed, Rentafen will request one if one becomes available",
            "will"),
        "flight" to Triple("Flight",
            "We'll be in touch if anything comes up. Enquire on a new flight here",
            "can"),
    )

    /** Status code -> the button label of the action it names. */
    private val FAKE_ACTION_LABEL = mapOf(
        "pending_hold" to "View on Norwegian to pay for or release your hold",
        "dropped_out" to "Reopen to watch for your route again",
    )

    /**
     * Both stages are also keys of JOURNEY_LABELS, and both map to the same label, "Booking in
     * progress".
     */
    private val AGREEMENT_STAGES = setOf("reserved", "awaiting_route_refs")

    /** Trip stage -> the status label shown for it. */
    private val JOURNEY_LABELS = mapOf(
        "committed" to "Booked and ready",
        "reserved" to "Booking in progress",
        "awaiting_route_refs" to "Booking in progress",
        "watching" to "Watching for you",
        "carved_lot" to "Repricing for the cabin",
        "observe_only" to "Needs more details",
        "pending_hold" to "Waiting for airline confirmation",
        "refund_pending_payout_address" to "Needs your wallet address",
        "refund_owed" to "Refund pending",
        "dropped_out" to "Needs your input",
        "conflict_review" to "Needs your input",
        "stale_review" to "Needs your input",
    )

    private val FAKE_PICK_REASON = "reselect_segment_seat"

    /** Seeded option rows: id, provenance, whether it is the asked-for choice, label. */
    private val optionFixtures = listOf(
        listOf("seat-option-1", "live_copy", true, "Plane seat 14A"),
        listOf("seat-option-2", "live_copy", false, "Plane seat 18F"),
        listOf("seat-option-3", "prices_disabled", false, "Plane seat 0"),
    )

    /**
     * Read-only and empty, with Any? keys. A lookup with any key, null included, compiles and
     * returns null.
     */
    private val FAKE_MODEL_FIGURES = mapOf<Any?, Pair<Int, Int>>()

    /**
     * Read-only and empty, so a lookup returns null rather than false. Callers must choose their
     * own default for a missing entry.
     */
    private val FAKE_NON_STOP = mapOf<Any?, Boolean>()

    /** Passport bytes the fake received. */
    @Volatile private var passportBytesSeen = 0

    @Volatile private var passengersOpen = false

    /**
     * A concurrent set, so recording the same traveller index twice leaves a single entry.
     */
    private val travellerScans: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    /** Saved traveller details, merged across calls, and the field set of each call. */
    private val savedDetails: MutableMap<Int, MutableMap<String, String>> = mutableMapOf()
    /**
     * Holds one entry per call, kept even when a set repeats an earlier one. Iterating a
     * synchronized list still needs a synchronized block on the list itself.
     */
    private val saveCalls: MutableList<Set<String>> = java.util.Collections.synchronizedList(mutableListOf())

    @Volatile private var weightsNeeded = false

    @Volatile private var pushToken: String? = null
    /**
     * Keeps every registration in arrival order, duplicates included.
     */
    private val pushRegistrations = java.util.Collections.synchronizedList(mutableListOf<String>())

    /**
     * Starts as a single "android" chip until replaced.
     */
    @Volatile private var fakeAppChips: List<String> = listOf("android")

    /** An email with a booked trip. */
    private val knownEmail: String

    /** An email that booked nothing. */
    private val newcomerEmail: String

    /** Sessions without a trip. */
    private val noTripSessions = ConcurrentHashMap.newKeySet<String>()

    /** No-trip sessions that streamed at least one enquiry turn. */
    private val enquiredSessions = ConcurrentHashMap.newKeySet<String>()
    /**
     * Starts empty, unlike fakeAppChips.
     */
    @Volatile private var fakeNoTripChips: List<String> = emptyList()

    private val newTripId: String
    /** Sessions that added the new trip. */
    private val addedTripSessions = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var newTripTurns = 0
    @Volatile private var newTripTurnsWithTripId = 0
    @Volatile private var editSheetReads = 0

    private val deskAgentEmail: String
    private val deskSessions = ConcurrentHashMap.newKeySet<String>()
    /**
     * Kotlin will not smart-cast a mutable volatile property. Read it into a local once before
     * use, since another thread may replace it between a null check and the call.
     */
    @Volatile private var desk: FakeDeskServer? = null

    @Volatile private var callFree = false
    @Volatile private var helpDeskOpen = false
    @Volatile private var helpTravelDay = false
    @Volatile private var helpPriority: Pair<String, String>? = null
    @Volatile private var callState: String? = null
    @Volatile private var callBookedAt: String? = null
    @Volatile private var ringRef: String? = null
    @Volatile private var ringDeclined = false
    @Volatile private var ringJoined = false
    @Volatile private var callStarts = 0
    @Volatile private var callAnswerHeld = false
    private val callSlots: List<Pair<String, String>>

    @Volatile private var deskGranted = false
    @Volatile private var deskShift: String = ""
    @Volatile private var deskSessionsMinted = 0
    private val fakeConversationId: String

    /** Sign-in codes by request. */
    private val codeRows = ConcurrentHashMap<String, CodeRow>()
    @Volatile private var codeRequests = 0
    /**
     * A concurrent key set, so marking a session stale twice has the same effect as once.
     */
    private val staleSessions = ConcurrentHashMap.newKeySet<String>()
    /** Step-up codes by request. */
    private val stepUpRows = ConcurrentHashMap<String, CodeRow>()
    @Volatile private var stepUpRequests = 0

    @Volatile private var documentLinksMinted = 0
    @Volatile private var documentPdfServed = 0
    @Volatile private var documentPdfRefusal: String? = null

    @Volatile private var feeState: String? = null
    @Volatile private var flightDay: String? = null
    @Volatile private var feeLinksMinted = 0

    @Volatile private var opPayState: String = ""
    @Volatile private var opPayHold = false
    @Volatile private var opPayNotes = 0

    @Volatile private var accountDeletes = 0

    @Volatile private var profileFirst: String? = null
    @Volatile private var profileLast: String? = null
    @Volatile private var profileEmail: String = ""
    @Volatile private var profilePhone: String? = null
    private val profilePrefs = ConcurrentHashMap<String, String>()
    /** Pending email changes: new address and its confirmation code. */
    private val emailChangeRows = ConcurrentHashMap<String, Pair<String, CodeRow>>()
    @Volatile private var profileUpdates = 0

    @Volatile private var snapshot: JsonObject? = null
    @Volatile private var snapshotWritesRefused = 0
    private val snapshotServed = ConcurrentHashMap<String, Int>()
    private val SNAPSHOT_FAKE_READS: Set<String>

    private val noTripHandoffs = ConcurrentHashMap.newKeySet<String>()

    private val tailAircraftId: String

    @Volatile private var secureState: String? = null
    @Volatile private var secureHold = false
    @Volatile private var signingRoute: String? = null

    @Volatile private var esignKey: PublicKey? = null
    @Volatile private var esignStatus: String = ""
    private val esignEvents: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    @Volatile private var esignBegins = 0
    @Volatile private var esignSealUnavailable = false
    @Volatile private var esignSignedName: String? = null
    @Volatile private var esignPngBytes = 0
    @Volatile private var esignAppVersion: String? = null

    @Volatile private var portalState: String = ""
    @Volatile private var portalPaperAllowed = false
    @Volatile private var portalClaims = 0
    @Volatile private var paperChoices = 0
    @Volatile private var portalUrl: String? = null

    @Volatile private var agreementState: String? = null
    @Volatile private var agreementFeeDue = false
    @Volatile private var signingLinksMinted = 0

    @Volatile private var signedCopyFiles = 0
    @Volatile private var signedCopyCheckFail: String? = null
    @Volatile private var signedCopyRescans = 0
    @Volatile private var signedCopyBytesSeen = 0

    @Volatile private var secondTripStage: String? = null
}
