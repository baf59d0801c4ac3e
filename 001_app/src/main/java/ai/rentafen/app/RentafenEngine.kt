/*
 * Turns the screens' actions into server tool calls and keeps the results in one AppState snapshot
 * that the UI watches through state. A typical action reads session and the current state, returns
 * early when either is missing, sets a busy or loading flag, calls api.tool with a tool name and
 * JSON arguments, then folds the reply back in with _state.update, often only while homeTripId
 * still names the trip it asked about. An unauthorised reply ends in signedOutBy, which drops the
 * session, its stored copy and the desk's app session. restore, redeem or verifyCode must put a
 * session in place first, the Async wrappers launch the suspend versions on scope, and the
 * counters launchGen, esignRun and documentRun let a late reply see that it is stale.
 */
package ai.rentafen.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.coroutines.resume
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import net.seq1.kit.ui.AccountTheme
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.Kit
import net.seq1.kit.ui.ThemeMode

/**
 * Pure logic the screens call: timings, notices, sign-in input checks, error wording and
 * tab visibility.
 */

// --- Launch restore timings -------------------------------------------------------------

/** The restore hold's outer bound. */
const val RESTORE_HOLD_MAX_MS: Long = 3_500L

/** The settle time after a review step. */
const val REVIEW_SETTLE_MS: Long = 1_500L

/** The launch surface's minimum on-screen time. */
const val LAUNCH_MIN_MS: Long = 1_600L

// --- Notices and step-up reasons -------------------------------------------------------

/** Shown after the account is deleted and the user signed out. */
const val ACCOUNT_DELETED_NOTICE = "Your account has been deleted and you are signed out."

/** Shown when the app session is over. */
const val SESSION_ENDED = "Your app session has ended. Open the link in your latest Rentafen email to sign in again."

// Step-up reasons.
const val STEP_UP_SIGN = "sign"
/**
 * Step-up reason for a signed copy. verifyStepUp matches the pending kind against string literals,
 * not against these constants, so a reason must be spelt the same in both places.
 */
const val STEP_UP_SIGNED_COPY = "signed_copy"
/**
 * documentStepUp stores "document:<kind>" as the pending action. After a verified code,
 * verifyStepUp removes this prefix and opens the rest, so "document:agreement" reopens the
 * agreement.
 */
const val STEP_UP_DOCUMENT_PREFIX = "document:"
/**
 * The pending kind set by esignStepUp; once the code is verified, verifyStepUp runs openEsign for
 * the home trip.
 */
const val STEP_UP_ESIGN = "esign"

/** The ASCII digits of a typed code, at most six; everything else dropped. */
fun cleanCode(raw: String): String = raw.filter { it in '0'..'9' }.take(6)

/** Local email shape only: a client pre-gate so obvious typos never become sends. */
fun looksLikeEmail(raw: String): Boolean {
    // The value is trimmed first, so leading or trailing spaces neither fail the whitespace test
    // nor count towards the 5..254 length bound.
    val e = raw.trim()
    val at = e.indexOf('@')
    return e.length in 5..254 && at > 0 && at == e.lastIndexOf('@') &&
        e.indexOf('.', at) > at + 1 && !e.endsWith(".") && e.none { it.isWhitespace() }
}

/** Is this reply a step-up demand ("step_up_required:<reason>")? The code before the first
 * ':' must match exactly. */
fun isStepUpRequired(r: ToolReply): Boolean =
    str(r.result, "error")?.substringBefore(':')?.trim() == "step_up_required"

/** The sentence for a wire error code; falls back to the text after ':' or [ToolReply.error]. */
fun codeErrorMessage(r: ToolReply): String {
    // The offline wording wins before any error code is read, because an offline reply never
    // reached the server to produce one.
    if (r.offline) return "No connection. Check your signal and try again."
    // A reply with no "error" string in its result falls back to the reply's own error text.
    val raw = str(r.result, "error") ?: return r.error()
    // Only the part before the first ':' is matched, after trimming. An unmatched code shows the
    // text after the colon: "quota: Wait a day" gives "Wait a day". "quota" with no colon gives
    // "quota", since substringAfter returns the whole string when the delimiter is missing.
    // "quota:" leaves nothing after trimming, so the reply's error() is used.
    return when (raw.substringBefore(':').trim()) {
        "wrong_code" -> "That code is not right. Check the latest email and try again."
        "expired" -> "That code has run out. Ask for a new one."
        "rate_limited" -> "Too many requests. Wait a few minutes, then try again."
        "too_many_attempts" -> "Too many wrong tries on that code. Ask for a new one."
        "blocked_use_email_link" -> "For your security, open the sign-in link in your latest Rentafen email instead."
        "unavailable" -> "Sign in is not available for this address. Try another email address."
        else -> raw.substringAfter(':', raw).trim().ifEmpty { r.error() }
    }
}

/**
 * The tabs this user sees, in order: the Desk tab is hidden unless granted.
 */
fun visibleTabs(st: AppState): List<Tab> = Tab.entries.filter { it != Tab.DESK || st.deskGranted }

/**
 * The engine gets its collaborators from the caller. store persists the Session and the device id.
 * platform is "ios" or another value: it picks the push service and the device word in prompts.
 * clock supplies the millisecond time used for undo deadlines and refresh throttling. prefs may be
 * null, and then the splash-seen and theme choices live in memory only.
 */
class RentafenEngine(
    private val api: RentafenApi,
    private val store: SessionStore,
    appScope: CoroutineScope,
    private val platform: String,
    private val clock: () -> Long,
    private val prefs: KeyValueStore? = null,
) {
    /**
     * All background work the engine starts is launched on this scope, including every Async
     * wrapper and the follow-up loads after sign-in.
     */
    private val scope = appScope + AppProblems.engineContext()
    /**
     * loadTheme runs during construction, so building an engine also loads ConsoleTheme from prefs
     * before the first state is published.
     */
    private val _state = MutableStateFlow(AppState(platform = platform, theme = loadTheme(prefs)))
    /**
     * The read-only view the UI collects. Every change goes through _state.update, which applies
     * each copy function atomically against the latest value.
     */
    val state: StateFlow<AppState> = _state.asStateFlow()

    /**
     * Serialises conversation turns in send: a typed message waits for the lock, a chip gives up
     * when the lock is taken.
     */
    private val turnLock = Mutex()

    /**
     * Null means signed out. Almost every action starts with "session ?: return", so nothing is
     * called on the server until restore, redeem or verifyCode has set this.
     */
    private var session: Session? = null
    /**
     * Supplied by the platform code. enrolSigningKey, checkSigningKey and esignSign use it;
     * signedOutBy, signOut and deleteAccount delete it, so a key does not outlive the session it
     * was enrolled under.
     */
    var signingKey: DeviceSigningKey? = null

    /**
     * The lambda gives ReviewPrompt the store links. A null reply from appStores becomes an empty
     * JSON object, so ReviewPrompt never receives null.
     */
    val reviewPrompt = ReviewPrompt(prefs, clock) { api.appStores() ?: JsonObject(emptyMap()) }

    init {
        // Reports each review ask to the server, but only while signed in. The tool reply is
        // discarded and the lambda ends in Unit to match the callback's type.
        reviewPrompt.onAsk = { moment, store, n ->
            session?.let { api.tool("app_review_ask", buildJsonObject { put("moment", moment); put("store", store); put("ask_number", n) }, it) }
            Unit
        }
    }

    /**
     * A pass-through to reviewPrompt.hook, so setting storeReview here is the same as setting the
     * prompt's hook; storeReviewUrl reads the store from that hook.
     */
    var storeReview: StoreReview?
        get() = reviewPrompt.hook
        set(v) { reviewPrompt.hook = v }

    /**
     * Bumped by beginRestoring. Each restore coroutine captures its own value and endRestoring
     * ignores any call whose gen no longer matches, so a replayed launch cannot be ended by the
     * coroutines of an earlier one.
     */
    private var launchGen = 0
    /**
     * Start of the current launch hold. beginRestoring sets it, and launchShown moves it once so
     * the minimum time counts from when the launch screen actually appeared.
     */
    private var launchFrom = TimeSource.Monotonic.markNow()
    /**
     * Set once the restore refresh has finished, successfully or not; endRestoring will not leave
     * RESTORING before this.
     */
    private var launchRead = false
    /**
     * Lets launchShown move launchFrom only the first time per hold, so repeated calls cannot keep
     * pushing the end back.
     */
    private var launchShownOnce = false

    // Per-session guard for the first-login splash.
    private var splashSeenHere = false

    /**
     * Time of the last finished refresh; resume skips a refresh when this is under 30 seconds old.
     */
    private var lastRefreshMs = 0L
    /**
     * The options-poll interval the UI should use. It starts at 20 and pollOptionsSignal replaces
     * it with the server's poll_seconds, clamped to 10..120.
     */
    var optionsPollSeconds = 20
        private set

    /**
     * Trip id to the last options_version seen by pollOptionsSignal. A trip's first sighting only
     * records a version; a later, different version is what marks it as new.
     */
    private val optionsSignalSeen = mutableMapOf<String, String>()

    // Symbol whose compare preload is already running or done.
    private var comparePrefetchedFor: String? = null

    // Snapshot state, so the shell's strip and sheet follow attachClientPhone's new engine.
    var clientCall: ClientCall by mutableStateOf(ClientCallEngine({ name, args -> authedTool(name, args) }, null, scope, clock))
        private set

    /**
     * The help engine calls tools through authedTool, so its unauthorised replies sign the app out
     * too. Its hand-off action sends a fixed message through send with the chip "broker", and the
     * last lambda returns clientCall at call time, so a later attachClientPhone is seen.
     */
    val help = HelpEngine(
        { name, args -> authedTool(name, args) },
        scope,
        clock,
        { send("Pass this to the team", "broker") },
        { clientCall },
    )

    /**
     * Makes the desk tab the landing tab only the first time a granted context arrives;
     * signedOutBy, signOut and deleteAccount reset it so the next session lands there again.
     */
    private var deskDefaulted = false
    /**
     * Set by attachDesk. Null means there is no desk to open, adopt or forget.
     */
    var desk: DeskEngine? = null
        private set
    /**
     * The latest VoIP push token from voipTokenChanged; registerVoip does nothing while this is
     * null.
     */
    private var voipToken: String? = null
    /**
     * The token and the session token that were last registered, joined into one string. A new
     * session or a new VoIP token gives a different value, which makes registerVoip register
     * again.
     */
    private var voipRegistered: String? = null
    /**
     * The conversation id and agent items saved by startNewTrip. backToTrip puts them back, and a
     * new-trip turn that creates a trip discards them.
     */
    private var beforeNewTrip: Pair<String?, List<AgentItem>>? = null
    /**
     * Keeps syncAppearance calls from overlapping, so two theme syncs started close together run
     * one after the other.
     */
    private val appearanceLock = Mutex()
    /**
     * The new address waiting for a step-up code. verifyStepUp passes it back to
     * requestEmailChange once the code is accepted.
     */
    private var pendingEmailChange: String? = null
    /**
     * The kind of the last link asked for: documentLink sets it to the document kind and payLink
     * to "brokerage_fee_pay".
     */
    var lastLinkKind: String? = null
        private set

    /**
     * Bumped by openEsign and closeEsign. A loadEsign result is applied only when its captured
     * value still matches, so a closed or reopened flow drops it.
     */
    @Volatile
    private var esignRun = 0

    /**
     * Bumped by showDocument and closeDocument. A fetched document is applied only when this still
     * matches the run that fetched it.
     */
    @Volatile
    private var documentRun = 0

    /**
     * Outcome of the latest passport upload that reached the server. scanUse reads it right after
     * calling uploadPassport to decide whether to close the scan.
     */
    @Volatile
    private var lastPassportUploadOk = false

    /**
     * The pending job that clears a rating note. flashRating cancels it before starting another,
     * so an older timer cannot clear a newer note early.
     */
    private var ratingNoteJob: Job? = null

    /**
     * Debug-host builds only. The exception is thrown inside a coroutine on scope, so it reaches
     * whatever handler that scope carries rather than the caller.
     */
    fun crashProof() {
        if (Kit.installed && Kit.host.debug) {
            scope.launch(CoroutineName("crash-proof")) {
                throw IllegalStateException("crash-proof")
            }
        }
    }

    /**
     * "ios" sends push tokens as APNs tokens; every other platform value sends them as FCM tokens.
     */
    private val pushService: String
        get() = if (platform == "ios") "apns" else "fcm"

    // Short delay before the review moment is reported.
    private fun reviewMoment(id: String) {
        // Waits 1.5 seconds before reporting, and the caller does not wait, so the action that
        // earned the moment finishes and renders first.
        scope.launch { delay(1_500); reviewPrompt.moment(id) }
    }

    /**
     * The review link of the review hook's store, or null when there is no hook,
     * the store isn't live or no https link is served. App Store links get the
     * write-review action appended.
     */
    suspend fun storeReviewUrl(): String? {
        // No hook means no store to review in, so there is nothing to look up.
        val store = reviewPrompt.hook?.store ?: return null
        val body = api.appStores() ?: return null
        // A store listed in the reply but not live yields null before any URL is read.
        if (!ReviewRules.storeLive(body, store)) return null
        // runCatching guards the casts: an entry that is not an object, or a url that is not a
        // primitive, throws, and that becomes null here.
        val url = runCatching {
            body[store]?.jsonObject?.get("url")?.jsonPrimitive?.contentOrNull
        }.getOrNull()?.takeIf { it.startsWith("https://") } ?: return null
        return if (store == "app_store") {
            url + (if (url.contains("?")) "&" else "?") + "action=write-review"
        } else {
            url
        }
    }

    /**
     * True only while a session is held in memory; signedOutBy, signOut and deleteAccount set it
     * to null.
     */
    val signedIn: Boolean
        get() = session != null

    /**
     * Today's date from the injected clock, so tests can fix the date.
     */
    fun today(): Day = Day.today(clock())

    fun nowMs(): Long = clock()

    /**
     * Reads the saved session. Without one, nothing starts and the phase is left as it was; with
     * one, the launch hold begins and the theme sync and VoIP registration run in the background.
     */
    fun restore() {
        session = store.load()
        if (session != null) {
            beginRestoring()
            scope.launch { syncAppearance() }
            scope.launch { registerVoip() }
        }
    }

    /**
     * Milliseconds since launchFrom, on the monotonic clock, so a change to wall-clock time cannot
     * shorten or stretch the hold.
     */
    private fun launchElapsedMs(): Long = launchFrom.elapsedNow().inWholeMilliseconds

    /**
     * Starts a launch hold that ends only when the session refresh has finished and at least
     * LAUNCH_MIN_MS has passed. Three coroutines call endRestoring and whichever arrives last with
     * both conditions true moves to HOME.
     */
    private fun beginRestoring() {
        // A new generation makes the coroutines of any earlier hold ineffective, since their
        // endRestoring calls carry the old gen.
        launchGen++
        val gen = launchGen
        // Resets the timer, the read flag and the once-flag so this hold starts from nothing.
        launchFrom = TimeSource.Monotonic.markNow()
        launchRead = false
        launchShownOnce = false
        // The UI shows the launch surface while phase is RESTORING.
        _state.update { it.copy(phase = Phase.RESTORING) }
        // Runs the refresh. The finally block runs even when refresh throws or is cancelled, so
        // the hold cannot wait forever on a failed read.
        scope.launch {
            try {
                refresh()
            } finally {
                // Marks the read as done only for the current generation, so a slow refresh from a
                // replaced hold cannot mark the new one as read.
                if (gen == launchGen) {
                    launchRead = true
                    endRestoring(gen)
                }
            }
        }
        // Covers the case where the refresh finished before the minimum time: this call arrives at
        // the floor and ends the hold.
        scope.launch {
            delay(LAUNCH_MIN_MS)
            endRestoring(gen)
        }
        // Covers a moved floor. If launchShown reset launchFrom 600 ms into the hold, then at
        // 1,600 ms only 1,000 ms have elapsed, so this coroutine waits the remaining 600 ms and
        // tries again.
        scope.launch {
            // launchShown() restarts the floor: wait out whatever is left of it.
            delay(LAUNCH_MIN_MS)
            val left = LAUNCH_MIN_MS - launchElapsedMs()
            if (left > 0) delay(left)
            endRestoring(gen)
        }
    }

    /**
     * Only the first call while RESTORING restarts the floor; calls in other phases or repeat
     * calls change nothing.
     */
    fun launchShown() {
        if (_state.value.phase == Phase.RESTORING && !launchShownOnce) {
            launchShownOnce = true
            launchFrom = TimeSource.Monotonic.markNow()
        }
    }

    /**
     * Replays the launch surface only from HOME with a session; it reruns the whole hold,
     * including a fresh refresh.
     */
    fun replayLaunch() {
        if (session != null && _state.value.phase == Phase.HOME) {
            beginRestoring()
        }
    }

    // Leaves RESTORING once the read is in and the launch screen has run for the floor.
    private fun endRestoring(gen: Int) {
        // All three must hold: the caller's gen is current, the read has finished and the floor
        // has passed. Any caller that fails a condition simply returns and leaves the decision to
        // a later caller.
        if (gen == launchGen && launchRead && launchElapsedMs() >= LAUNCH_MIN_MS) {
            // Only a RESTORING state moves to HOME, so a phase set in the meantime, such as
            // SIGNED_OUT after a failed session, is not overwritten.
            _state.update { if (it.phase == Phase.RESTORING) it.copy(phase = Phase.HOME) else it }
        }
    }

    // ─── Sign-in ─────────────────────────────────────────────────────────

    /** Redeem a handoff link or bare token. */
    suspend fun redeem(linkOrToken: String): AppState {
        // HandoffLink.token accepts either a full link or a bare token; a null result means
        // neither was recognised and nothing is sent.
        val token = HandoffLink.token(linkOrToken)
        if (token == null) {
            _state.update { it.copy(signInError = "That is not a Rentafen sign-in link. Use the link in your booking email.") }
            return _state.value
        }
        // Shows the signing-in phase and clears any earlier sign-in error before the network call.
        _state.update { it.copy(phase = Phase.SIGNING_IN, signInError = null) }
        // The device id goes with the token, and completeSignIn stores it in the new Session.
        val device = store.deviceId()
        // The session argument is null because no session exists yet; the token is the credential
        // here.
        val r = api.tool(
            "app_redeem_handoff_link",
            buildJsonObject { put("token", token); put("device", device); put("platform", platform) },
            null,
        )
        // On failure the phase goes back to HOME when a session was already held, so a second link
        // tapped while signed in does not sign the user out, and to SIGNED_OUT otherwise.
        if (!r.ok) {
            val msg = when {
                r.offline -> "No connection. Check your signal and try the link again."
                // An error code beginning with "expired" gets a wording about a used or expired
                // link; other errors use the reply's error text.
                str(r.result, "error")?.startsWith("expired") == true ->
                    "This link has been used or has expired. Use the sign-in link in your booking email."
                else -> r.error()
            }
            _state.update { it.copy(phase = if (session != null) Phase.HOME else Phase.SIGNED_OUT, signInError = msg) }
            return _state.value
        }
        // The reply carries the new session token and the first trip; completeSignIn turns it into
        // a signed-in state.
        return completeSignIn(r, device, "Sign in did not complete. Try the link again.", byCode = false)
    }

    /**
     * Shared by link and code sign-in. It saves the session first, then resets the sign-in screens
     * to a first-run state, starts background follow-ups and ends with a full refresh.
     */
    private suspend fun completeSignIn(
        r: ToolReply,
        device: String,
        incomplete: String,
        byCode: Boolean,
    ): AppState {
        // A reply without session_token is treated as an incomplete sign-in, and the caller's
        // wording is shown through fail.
        val token = str(r.result, "session_token") ?: return fail(incomplete)
        // The session is held in memory and persisted before anything else, so the calls launched
        // below and a later restore both see it.
        val s = Session(token, device)
        session = s
        store.save(s)
        // Registers the VoIP token, if one is already known, for the new session.
        scope.launch { registerVoip() }
        // The trip in the sign-in reply seeds the trip list so the first screen has something to
        // show before refresh returns.
        val trip = TripView.from(obj(r.result, "trip"))
        // The first-login splash is shown once per device, so it is marked seen as soon as it is raised.
        val firstLogin = !splashSeen()
        // Marked at once, not when the splash is dismissed, so a crash or restart during the
        // splash does not show it a second time.
        if (firstLogin) markSplashSeen()
        // Resets the sign-in flow: the code stage goes back to EMAIL, the tab to TRIPS and the
        // profile is cleared for loadProfile to fill. homeTripId comes from the reply's trip_id or
        // the seeded trip.
        _state.update {
            it.copy(
                phase = Phase.FIRST_RUN,
                signInError = null,
                codeStage = CodeStage.EMAIL,
                trips = listOfNotNull(trip),
                homeTripId = str(r.result, "trip_id") ?: trip?.id,
                signedInByCode = byCode,
                splash = firstLogin,
                tab = Tab.TRIPS,
                profile = null,
            )
        }
        // Follow-up work runs in the background so it never holds up the first screen.
        scope.launch { syncAppearance() }
        // loadProfile and enrolSigningKey run in the background; a failed key enrolment only sets
        // signingKey in the state.
        scope.launch { loadProfile() }
        scope.launch { enrolSigningKey() }
        // The caller receives the state after the first full refresh.
        return refresh()
    }

    /**
     * The in-memory flag covers the case without prefs, where the choice lasts only for this
     * engine.
     */
    private fun splashSeen(): Boolean =
        splashSeenHere || (prefs?.getBoolean("first_login_splash_seen", false) ?: false)

    /**
     * Writes to both the in-memory flag and prefs. The key string is the same one splashSeen
     * reads.
     */
    private fun markSplashSeen() {
        splashSeenHere = true
        prefs?.putBoolean("first_login_splash_seen", true)
    }

    /** Explicitly acknowledge the first-login splash; does not dismiss any other modal. */
    fun finishSplash() {
        // Clears only the splash flag; the FIRST_RUN phase stays until finishFirstRun.
        _state.update { it.copy(splash = false) }
    }

    /** Re-show the first-login splash while still in the first-run phase. */
    fun replayFirstLoginSplash() {
        // Outside FIRST_RUN the state is returned unchanged.
        _state.update { if (it.phase == Phase.FIRST_RUN) it.copy(splash = true) else it }
    }

    /**
     * Rereads the whole session from app_session_state and then reloads each part of the home trip
     * in turn. Each awaited load can sign out on an unauthorised reply; the later calls then
     * return early without a session.
     */
    suspend fun refresh(): AppState {
        // Without a session the current state is returned unchanged and nothing is marked as
        // refreshing.
        val s = session ?: return _state.value
        // Set here and cleared on each exit below, including the failure path.
        _state.update { it.copy(refreshing = true) }
        // The store review link is looked up once, while rateUrl is still null, in the background
        // so it does not slow the refresh.
        if (_state.value.rateUrl == null) {
            scope.launch { storeReviewUrl()?.let { u -> _state.update { it.copy(rateUrl = u) } } }
        }
        // An empty argument object: the session identifies the user.
        val r = api.tool("app_session_state", buildJsonObject { }, s)
        // An unauthorised reply ends the session; the state that comes back is the fresh
        // signed-out one from signedOutBy.
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // A failed read keeps the previous trips. Offline shows no error text; another failure
        // shows the reply's error and clears refreshing.
        if (!r.ok) {
            _state.update { it.copy(offline = r.offline, lastError = if (r.offline) null else r.error(), refreshing = false) }
            return _state.value
        }

        // Entries that are not objects, or that TripView.from rejects, are dropped.
        val all = r.result.arr("trips").mapNotNull { TripView.from(it as? JsonObject) }
        // Journey of each trip, keyed by trip id.
        val journeys: Map<String, JourneyView> = r.result.arr("trips").mapNotNull { e ->
            val obj = e as? JsonObject ?: return@mapNotNull null
            // Entries without trip_id, or whose journey does not parse, are left out of the map.
            val tripId = obj.str("trip_id") ?: return@mapNotNull null
            // The journey is keyed by trip id, so a lookup by homeTripId finds the journey of the
            // trip being shown.
            JourneyView.from(obj.obj("journey"))?.let { tripId to it }
        }.toMap()
        // Stage of the home trip before this refresh, to spot a stage change below.
        val beforeStage = _state.value.homeJourney?.stage
        // The journeys are applied first, so the open choice picks up the server's current
        // canWithdraw for its trip. A choice with no matching confirmation is kept as it was.
        _state.update { st ->
            st.copy(
                journeys = journeys,
                choice = st.choice?.let { c ->
                    journeys[c.tripId]?.confirmation?.let { lc -> c.copy(canWithdraw = lc.canWithdraw) } ?: c
                },
            )
        }
        // The server's "no_trip" flag decides; without it an empty trip list does.
        val noTrip = r.result.bool("no_trip") ?: all.isEmpty()
        // With no trip, the home list is empty even if the server sent rows.
        val home = if (noTrip) emptyList() else all
        // Checklist entries without a key are dropped; a missing or false "done" counts as not
        // done.
        val checklist = r.result.arr("checklist").mapNotNull { e ->
            val item = e as? JsonObject ?: return@mapNotNull null
            // The key names the checklist step; "allow_flight_updates" is read below to set push.
            val key = item.str("key") ?: return@mapNotNull null
            key to (item.bool("done") == true)
        }.toMap()
        // Keep the user's selected trip if it still exists; otherwise fall back
        // to the server-picked home trip, then the stored selection, then the
        // first trip.
        val pickedId = _state.value.homeTripId?.takeIf { id -> home.any { it.id == id } }
        // Order of choice: the user's selected trip if still present, then the server's
        // home_trip_id, then the previous selection even if missing from the list, then the first
        // trip. With trips [t1, t2], selection t2 is kept; if t2 has gone and the server names t1,
        // t1 is chosen.
        val homeId = if (noTrip) null else pickedId ?: r.result.str("home_trip_id") ?: _state.value.homeTripId
            ?: home.firstOrNull()?.id
        // An empty but trip-bearing reply keeps the previous trips rather than blanking the list.
        // A done "allow_flight_updates" step sets push to ALLOWED, and a missing step_up object
        // leaves stepUpRequired as it was.
        _state.update {
            it.copy(
                trips = if (noTrip) emptyList() else home.ifEmpty { it.trips }, checklist = checklist,
                homeTripId = homeId,
                sessionExpiresAt = r.result.str("session_expires_at"),
                push = if (checklist["allow_flight_updates"] == true) PushState.ALLOWED else it.push,
                offline = false,
                lastError = null,
                statusOpen = it.statusOpen && !noTrip,
                stepUpRequired = r.result.obj("step_up")?.bool("required") ?: it.stepUpRequired,
                noTrip = noTrip,
            )
        }
        // Context (desk grant, summary, open enquiries, latest conversation) is applied after the
        // trips so its orphan-conversation rule sees the new trip list.
        applyContext(r.result.obj("context"), s)
        // Hero photos are fetched one trip at a time and this refresh waits for them.
        loadHeroPhotos()

        // With no home trip there is nothing to load per trip, so cached options are cleared.
        if (homeId == null) {
            // No home trip: clear the trip-specific sections.
            _state.update {
                it.copy(
                    tripOptions = null,
                )
            }
        } else {
            // The status timeline for the home trip; a failed or unparsable reply keeps the
            // timeline already shown.
            val tl = api.tool("get_trip_status_timeline", buildJsonObject { put("trip_id", homeId) }, s)
            if (tl.ok) Timeline.from(tl.result)?.let { tt -> _state.update { it.copy(timeline = tt) } }

            // Reload the wallet while documents are open or once the home
            // trip's stage has moved on.
            if (_state.value.pane == TripPane.DOCUMENTS || _state.value.homeJourney?.stage != beforeStage) loadWallet()
            // These loads run one after another in this order, each reading the home trip from
            // state again.
            loadPostTrip()
            loadCancel()
            loadChange()
            loadRefund()
            loadOptions()
            loadOperatorPay()
            loadPayments()
        }
        // Chip labels come from the rollout whether or not there is a home trip.
        loadChips(s)

        // refreshing clears only after every load above, and lastRefreshMs records the end time
        // that resume throttles against.
        _state.update { it.copy(refreshing = false) }
        lastRefreshMs = clock()
        return _state.value
    }

    /**
     * Polls the cheap options signal and runs a full refresh only when something changed. Returns
     * true when it refreshed.
     */
    suspend fun pollOptionsSignal(): Boolean {
        val s = session ?: return false
        val st = _state.value
        // optionsPollable gates the call, so nothing is sent outside HOME or without trips.
        if (optionsPollable(st)) {
            val r = api.tool("app_options_signal", buildJsonObject{}, s)
            // An unauthorised reply signs out and returns false like any other failure.
            if (r.unauthorised) {
                signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
                return false
            }
            if (!r.ok) return false
            // The server can retune the poll interval.
            val secs = r.result.int_("poll_seconds")
            // Clamped to 10..120: 5 becomes 10, 300 becomes 120, 45 stays 45.
            if (secs != null) optionsPollSeconds = (secs.toInt()).coerceIn(10, 120)
            val homeTripId = st.homeTrip?.id
            // Home-trip changes count only while the home journey sits between the searching and
            // signed stages. Without a journey the index is -1, which is outside the range.
            val searchIdx = JOURNEY_STAGES.indexOf("searching")
            val agreeIdx = JOURNEY_STAGES.indexOf("signed")
            val viaIdx = st.homeJourney?.index ?: -1
            val viewable = viaIdx in searchIdx..agreeIdx
            var changed = false
            val freshNew = mutableMapOf<String, String>()
            // Rows that are not objects, or lack a trip_id or an options_version, are skipped.
            for (t in r.result.arr("trips")) {
                val o = t as? JsonObject ?: continue
                val tripId = o.str("trip_id") ?: continue
                val v = o.str("options_version") ?: continue
                // The previous version is read before being overwritten, so the next poll compares
                // against this one.
                val seen = optionsSignalSeen[tripId]
                optionsSignalSeen[tripId] = v
                if (tripId == homeTripId) {
                    // The home trip compares with the version on screen, falling back to the last
                    // seen version when the options carry none; a difference outside the viewable
                    // stages does not count.
                    val drawn = _state.value.homeOptions?.optionsVersion ?: seen
                    if (viewable && drawn != v) changed = true
                    continue
                }
                // Other trips are only marked once a previously seen version has changed.
                if (seen == null || seen == v) continue
                // A changed version counts as new only when it brings just-in option ids or a
                // positive priced_count.
                if (o.arr("just_in_option_ids").isNotEmpty() || (o.int_("priced_count") ?: 0) > 0) {
                    // A missing mark label is stored as "", so the trip is still marked.
                    val mark = o.str("mark_label") ?: ""
                    freshNew[tripId] = mark
                }
            }
            // New marks are merged into optionsNew; selectTrip removes a trip's mark when that
            // trip is opened.
            if (freshNew.isNotEmpty()) {
                _state.update { st -> st.copy(optionsNew = st.optionsNew + freshNew) }
                changed = true
            }
            // One refresh covers all changes found in this poll.
            if (changed) refresh()
            return changed
        }
        return false
    }

    /**
     * Refreshes on return to the foreground, but only from HOME with a session, and at most once
     * per 30 seconds.
     */
    fun resume() {
        val sess = session
        if (sess != null) {
            if (_state.value.phase == Phase.HOME) {
                // With lastRefreshMs at 100,000, a resume at 120,000 does nothing and one at
                // 131,000 refreshes.
                if (clock() - lastRefreshMs < 30_000) return
                // Stamped before the launch so a second resume in quick succession is throttled
                // even though the refresh has not finished.
                lastRefreshMs = clock()
                scope.launch {
                    refresh()
                    // Messages reload after the refresh only when the thread is on screen.
                    if (threadShown()) loadMessages()
                }
                return
            }
        }
        return
    }

    /**
     * Loads the operator-payment screen, which exists only once the home trip's agreement is
     * signed.
     */
    suspend fun loadOperatorPay(): AppState {
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip ?: return _state.value
        // Before signing, the screen and any open paid sheet are cleared instead of fetched.
        if (!(trip.agreement?.signed ?: false)) {
            _state.update { st -> st.copy(opPay = null, paidSheet = null) }
            return _state.value
        }
        val r = api.tool(
            "app_operator_payment_screen", buildJsonObject {
                put("trip_id", trip.id)
            }, s
        )
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        if (r.ok) {
            var opPay = OperatorPayScreen.from(r.result)
            // A screen that is not available or that belongs to another trip is dropped, so opPay
            // becomes null.
            opPay = opPay?.takeIf { it.available && it.tripId == trip.id }
            // Applied only if the home trip is still the one asked about.
            _state.update { st ->
                if (st.homeTripId != trip.id) st else st.copy(
                    offline = false,
                    opPay = opPay,
                )
            }
        } else _state.update { st ->
            st.copy(
                offline = r.offline,
            )
        }
        return _state.value
    }

    /**
     * The sheet opens only when the loaded screen allows noting the payment.
     */
    fun openPaidSheet(): AppState {
        if (!(_state.value.opPay?.canNotePaid ?: false)) return _state.value
        _state.update { st -> st.copy(paidSheet = PaidSheetState()) }
        return _state.value
    }

    fun closePaidSheet() {
        _state.update { st -> st.copy(paidSheet = null) }
    }

    /**
     * Sets the paid-when choice on the open paid sheet. Nothing changes
     * while there is no sheet or the sheet is sending.
     */
    fun pickPaidWhen(key: String) {
        // Ignored with no sheet or while a send is running, so the choice cannot change under an
        // in-flight request.
        _state.update { st ->
            val cur = st.paidSheet
            if (cur == null || cur.sending) st
            else st.copy(paidSheet = cur.copy(whenKey = key))
        }
    }

    // ---- Operator payment confirmation ------------------------------------------------

    suspend fun confirmOperatorPaid(): AppState {
        // Sends the paid-when choice from the open sheet. A second call while sending returns at
        // once.
        val s = session ?: return _state.value
        val tripId = _state.value.homeTrip?.id ?: return _state.value
        val sheet = _state.value.paidSheet ?: return _state.value
        if (sheet.sending) return _state.value
        // sending and a cleared notice are set before the request; the failure path below sets
        // sending back to false.
        _state.update { it.copy(paidSheet = sheet.copy(sending = true, notice = null)) }

        val r = api.tool(
            name = "app_operator_paid",
            args = buildJsonObject {
                put("trip_id", tripId)
                put("when", sheet.whenKey)
            },
            session = s,
        )
        if (r.unauthorised) { signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again."); return _state.value }
        // "recorded" or "already_noted" both count as done, so a repeat note closes the sheet like
        // a first one.
        val ok = r.ok && bool(r.result, "recorded") == true
        // The server's tell_client, or the error text when the reply failed, is used only on
        // failure.
        val tell = if (r.ok) str(r.result, "tell_client") else r.error()
        val already = r.ok && bool(r.result, "already_noted") == true
        if (!ok && !already) {
            // Show the failure on the open sheet and allow another try.
            _state.update {
                // The sheet stays open with the reason, or a default line when none came back, and
                // sending false allows another try.
                it.copy(
                    paidSheet = it.paidSheet?.copy(sending = false, notice = tell ?: "That did not go through. Try again."),
                    offline = r.offline,
                )
            }
            return _state.value
        }

        // Use the refreshed screen from the reply; reload it when the reply has none for this trip.
        val fresh = OperatorPayScreen.from(obj(r.result, "screen"))
        val applied = fresh?.takeIf { it.available && it.tripId == tripId }
        _state.update { it.copy(opPay = applied ?: it.opPay, paidSheet = null, offline = false) }
        if (applied == null) loadOperatorPay()
        // Payments reload after a note, since the paid state can change what they show.
        loadPayments()
        return _state.value
    }

    /** Runs confirmOperatorPaid() on the engine's own scope without waiting for it. */
    fun confirmOperatorPaidAsync() { scope.launch { confirmOperatorPaid() } }

    // ---- Payments ----------------------------------------------------------------------

    suspend fun loadPayments(): AppState {
        // Loads the payments screen, but only for journeys where paymentsShown allows it.
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip ?: return _state.value
        if (!paymentsShown(_state.value.homeJourney)) {
            // Payments are not shown for this journey: clear any held for this trip.
            _state.update { if (it.homeTripId == trip.id) it.copy(payments = null) else it }
            return _state.value
        }
        val r = api.tool("app_payments_screen", buildJsonObject { put("trip_id", trip.id) }, s)
        if (r.unauthorised) { signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again."); return _state.value }
        if (r.ok) {
            // A view without a trip id is accepted; one naming another trip is dropped.
            val payments = PaymentsView.from(r.result)?.let {
                if (it.tripId == null || it.tripId == trip.id) it else null
            }
            _state.update { if (it.homeTripId == trip.id) it.copy(payments = payments, offline = false) else it }
        } else _state.update { it.copy(offline = r.offline) }
        return _state.value
    }

    /** Opens the receipt's link in an in-app tab, or fetches the document when the receipt has no link. */
    fun openPaymentReceipt(r: PaymentReceipt, platform: RentafenPlatform?) {
        // An unavailable receipt does nothing.
        if (!r.available) return
        // A receipt with a link opens it in an in-app tab. Without a platform the link is skipped
        // and nothing else happens, since the return still runs.
        r.url?.let { url ->
            platform?.let {
                InAppTab.open(it, url) {}
            }
            return
        }
        // Without a link the receipt's kind is opened as a server document.
        openDocumentAsync(r.kind)
    }

    /**
     * Loads the home trip's options, then their photos, the operator questions and a compare
     * prefetch, in that order.
     */
    suspend fun loadOptions(): AppState {
        val s = session ?: return _state.value
        val st = _state.value
        val trip = st.homeTrip?.id ?: return _state.value
        // Options are fetched only between the "searching" and "signed" journey
        // stages; outside that range the cached options are cleared.
        val idx = st.homeJourney?.index ?: -1
        // Options are fetched from the searching stage through the signed stage. A missing journey
        // gives -1 and clears them.
        val searching = idx >= JOURNEY_STAGES.indexOf("searching")
        val pastOptions = idx > JOURNEY_STAGES.indexOf("signed")
        if (!searching || pastOptions) {
            _state.update { it.copy(tripOptions = null) }
            return _state.value
        }
        val toolArgs = buildJsonObject { put("trip_id", trip) }
        val r = api.tool("get_trip_options", toolArgs, s)
        // An unauthorised reply signs the user out.
        if (r.unauthorised) { signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again."); return _state.value }
        if (!r.ok) { _state.update { it.copy(offline = r.offline) }; return _state.value }
        // An unparsable reply stores null options.
        var tripOptions = TripOptions.from(r.result)
        // Backfill the trip id from the requested trip when the reply carries none.
        if (tripOptions != null && tripOptions.tripId == null) {
            // The requested trip fills in a missing trip id, so later code can match the options
            // to a trip.
            tripOptions = tripOptions.copy(tripId = trip)
        }
        _state.update { it.copy(tripOptions = tripOptions, offline = false) }
        // Photos and questions are awaited here, so loadOptions returns only after they finish.
        loadOptionImages()
        loadOperatorQuestions()
        // Warm the compare view so it can open without waiting for the server.
        prefetchCompare()
        return _state.value
    }

    /**
     * Prefetches the compare view when the options are shown in ASK mode with
     * at least two options and no compare is open. Deduped per trip and options
     * version; a failed or empty comparison clears the dedupe key so a later
     * call may try again.
     */
    private suspend fun prefetchCompare() {
        // Warms the compare table when the options screen asks the user to choose.
        val s = session ?: return
        val st = _state.value
        val opts = st.homeOptions ?: return
        // Only ASK mode gets a prefetch; other modes do not show a compare entry point.
        if (optionsMode(st.homeJourney, opts, st.requestedId) != OptionsMode.ASK) return
        if (opts.options.size < 2) return
        if (st.compareOpen) return   // a compare is already on screen — nothing to warm
        // The key is trip plus options version, or the joined option ids when there is no version.
        // "t1:v3" and "t1:o1,o2" are examples; a new option list gives a new key and so a new
        // fetch.
        val key = st.homeTrip?.id + ":" + (opts.optionsVersion
            ?: opts.options.joinToString(",") { it.id })
        // The same key skips the call, so repeated refreshes do not fetch the same table again.
        if (comparePrefetchedFor == key) return
        // Set before the request, so a second call during the fetch is also skipped.
        comparePrefetchedFor = key
        val tripId = st.homeTrip?.id ?: return
        val r = api.tool("compare_options", buildJsonObject { put("trip_id", tripId) }, s)
        // An unauthorised reply signs the user out.
        if (r.unauthorised) { signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again."); return }
        // The card's data is tried first, then the plain result.
        val view = if (r.ok) CompareView.from(r.card?.data ?: r.result)
            ?: CompareView.from(r.result) else null
        // The prefetched table is stored only while no compare is open, so it cannot replace one
        // the user is looking at. No view clears the key so a later call can retry.
        if (view != null) _state.update { if (it.compareOpen) it else it.copy(compare = view) }
        else comparePrefetchedFor = null
    }

    /**
     * Fetches each option's photo and caches the bytes keyed by option id.
     * Options without a photo URL, already cached, or whose fetch returns
     * nothing are skipped.
     */
    private suspend fun loadOptionImages() {
        // Fetches one photo at a time. Options without a photo, or whose bytes are already cached,
        // are skipped, and a null fetch leaves the option without a photo until the next call.
        val opts = _state.value.tripOptions?.options ?: return
        for (opt in opts) {
            val url = opt.photoUrl ?: continue
            if (_state.value.optionImages.containsKey(opt.id)) continue
            val bytes = api.image(url) ?: continue
            _state.update { it.copy(optionImages = it.optionImages + (opt.id to bytes)) }
        }
    }

    // ---------------------------------------------------------------------
    // Option comparison and detail
    // ---------------------------------------------------------------------

    /**
     * Loads the side-by-side options comparison for the home trip, limited to [ids]
     * when any are given.
     */
    suspend fun openCompare(ids: List<String> = emptyList()): AppState {
        // Opens the compare view at once with a busy flag and fetches the table; the sheet, detail
        // and selection are cleared first.
        val current = session ?: return _state.value
        val tripId = _state.value.homeTrip?.id ?: return _state.value
        _state.update {
            it.copy(
                tab = Tab.TRIPS,
                sheetOpen = false,
                compareOpen = true,
                compareBusy = true,
                compareNotice = null,
                compareSelected = null,
                optionDetail = null,
            )
        }
        val result = api.tool(
            "compare_options",
            buildJsonObject {
                put("trip_id", tripId)
                // option_ids is sent only when ids are given; otherwise the server picks the
                // options.
                if (ids.isNotEmpty()) putJsonArray("option_ids") {
                    ids.forEach { add(it) }
                }
            },
            current,
        )
        if (result.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // A successful reply is parsed from the card's data first, then from the plain result.
        val compareView = if (result.ok) {
            // Prefer the card's data; fall back to the raw result.
            CompareView.from(result.card?.data ?: result.result)
                ?: CompareView.from(result.result)
        } else null
        // Offline keeps the current table, while any other failure, or an unparsable reply, clears
        // it and shows the "at least two options" notice.
        _state.update {
            it.copy(
                // Offline keeps the table already shown.
                compare = compareView ?: it.compare.takeIf { result.offline },
                compareBusy = false,
                compareNotice = if (compareView != null) null else when {
                    result.offline -> "No connection. Your options will load when you are back online."
                    else -> "We need at least two options to compare. Ask Rentafen to find more."
                },
            )
        }
        return _state.value
    }

    /** Non-suspending entry point; runs [openCompare] on the engine's scope. */
    fun openCompareAsync(ids: List<String> = emptyList()) {
        // Launched on the engine scope; the caller does not wait for the table.
        scope.launch { openCompare(ids) }
    }

    /**
     * Closes the compare view and clears the selection and detail, but keeps the table itself for
     * a quick reopen.
     */
    fun closeCompare() {
        _state.update {
            it.copy(
                compareOpen = false,
                compareNotice = null,
                compareSelected = null,
                optionDetail = null,
            )
        }
    }

    /** Only applies while no requestedId is set and the column is in the table. */
    fun selectCompareColumn(optionId: String) {
        // "none { … } == false" is true only when the table exists and at least one column has
        // this option id.
        _state.update { s ->
            if (s.requestedId == null && s.compare?.columns?.none { it.optionId == optionId } == false) {
                s.copy(compareSelected = optionId)
            } else {
                s
            }
        }
    }

    /** Opens the detail for an option known from the trip's options or the compare table. */
    fun openOptionDetail(id: String): Boolean {
        // An id is known if it is in the trip's options or in a compare column; an unknown id
        // opens nothing and returns false.
        val known = _state.value.tripOptions?.options?.any { it.id == id } == true ||
            _state.value.compare?.columns?.any { it.optionId == id } == true
        if (known) {
            _state.update { it.copy(optionDetail = id) }
        }
        return known
    }

    fun closeOptionDetail() {
        _state.update { it.copy(optionDetail = null) }
    }

    // --- Choosing. ---
    private fun optionLabel(st: AppState, id: String): String? =
        st.tripOptions?.options?.firstOrNull { it.id == id }?.label
            ?: st.compare?.columns?.firstOrNull { it.optionId == id }?.label

    /**
     * Fetches the confirm sheet for option id and turns the reply into one of four outcomes:
     * blocked, already chosen, blocked without a token, or ready to confirm.
     */
    suspend fun chooseOption(id: String): AppState {
        val s = session ?: return _state.value
        val st = _state.value
        val trip = st.homeTrip?.id ?: return st
        // While a request stands, a pick of another option opens nothing.
        if (st.requestedId != null && st.requestedId != id) return st
        // LOADING is set before the call so the sheet can show a spinner.
        _state.update { it.copy(choose = ChooseState(id, ChoosePhase.LOADING)) }
        val r = api.tool("app_confirm_sheet", buildJsonObject {
            put("option_id", id); put("trip_id", trip)
        }, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again."); return _state.value
        }
        // The traveller moved on to another option while this request ran:
        // leave the newer choice alone.
        if (_state.value.choose?.optionId != id) return _state.value
        val sheet = if (r.ok) ChooseSheet.from(r.result) else null
        // The cases run in order: offline first, then no sheet, then an existing choice, then a
        // missing confirm token, and only then READY.
        when {
            // It never reached the server (no signal): ask to try again
            // rather than saying choosing is unavailable.
            r.offline -> _state.update {
                it.copy(choose = ChooseState(
                    id, ChoosePhase.BLOCKED, null,
                    "No connection. Try again when you are back online."))
            }
            // A successful but unparsable reply shows NOT_AVAILABLE; a failed one shows the error
            // text.
            sheet == null -> _state.update {
                it.copy(choose = ChooseState(id, ChoosePhase.BLOCKED, null,
                    if (r.ok) NOT_AVAILABLE else r.error()))
            }
            // Already chosen: close the choose sheet and show the choice as it
            // stands, with its undo window if it still has one.
            sheet.live != null -> _state.update {
                // A live choice closes the choose sheet and shows the choice instead. With 90
                // seconds of undo left at clock 1,000,000, undoDeadline is 1,090,000; without undo
                // it is null.
                val live = sheet.live
                // The live option id wins over the tapped id, so the choice shown is the one the
                // server holds.
                val oid = live.optionId ?: id
                it.copy(choose = null, choice = ChoiceView(
                    tripId = trip,
                    optionId = oid,
                    label = optionLabel(it, oid) ?: sheet.label,
                    state = live.state,
                    readBack = sheet.readBack,
                    undoDeadline = if (live.canUndo)
                        clock() + live.undoSecondsLeft * 1000L else null,
                    canWithdraw = live.canWithdraw,
                ))
            }
            // Without a confirm token the sheet is shown but blocked, with the server's refusal or
            // NOT_AVAILABLE.
            sheet.token == null -> _state.update {
                it.copy(choose = ChooseState(id, ChoosePhase.BLOCKED, sheet,
                    sheet.refusal ?: NOT_AVAILABLE))
            }
            else -> _state.update { it.copy(choose = ChooseState(id, ChoosePhase.READY, sheet)) }
        }
        return _state.value
    }

    /** Fire-and-forget. */
    fun chooseOptionAsync(id: String) {
        scope.launch { chooseOption(id) }
    }

    /**
     * Closing drops the whole choose state, including a sheet that was still loading; its reply is
     * then discarded by the id check.
     */
    fun closeChoose() = _state.update { it.copy(choose = null) }

    /**
      * Open the share sheet for an option: fetch it from the server and record
      * the result in the share state.
      */
    suspend fun openShare(id: String): AppState {
        // Fetches the share sheet for an option, sending trip_id only when a home trip exists.
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip?.id
        // LOADING replaces any earlier share state, including its typed recipients.
        _state.update { it.copy(share = ShareState(id, SharePhase.LOADING)) }
        val r = api.tool(
            "app_share_sheet",
            buildJsonObject {
                put("option_id", id)
                if (trip != null) put("trip_id", trip)
            },
            s,
        )
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // A share closed while loading stays closed.
        val cur = _state.value.share ?: return _state.value
        // A share reopened for a different option drops this reply.
        if (cur.optionId != id) return _state.value  // sheet was superseded
        // An unparsable reply is treated like no sheet.
        val sheet = if (r.ok) ShareSheet.from(r.result) else null
        _state.update {
            it.copy(
                share = it.share?.let { c ->
                    when {
                        // Offline blocks with a retry line, an unparsable reply blocks with a
                        // generic line, and a failed reply shows its error.
                        r.offline -> c.copy(
                            phase = SharePhase.BLOCKED,
                            message = "No connection. Try again when you are back online.",
                        )
                        sheet == null -> c.copy(
                            phase = SharePhase.BLOCKED,
                            message = if (r.ok) "Sharing is not available just now. Please try again shortly." else r.error(),
                        )
                        else -> c.copy(phase = SharePhase.READY, sheet = sheet)
                    }
                },
            )
        }
        return _state.value
    }

    fun openShareAsync(id: String) {
        scope.launch { openShare(id) }
    }

    /** Close the share sheet by clearing the share state. */
    fun closeShare() {
        // Closing drops recipients, link and message together.
        _state.update { it.copy(share = null) }
    }

    /** Edit the recipient list, bounded to 400 characters. */
    fun setShareEmails(text: String) {
        // Typing clears the last message and the sent mark, so an old "sent" line does not stay
        // next to new recipients.
        _state.update {
            it.copy(
                share = it.share?.copy(
                    emails = text.take(400),
                    message = null,
                    sent = false,
                ),
            )
        }
    }

    /**
      * Share the sheet by email to the entered recipients and record the
      * server's reply in the share state.
      */
    suspend fun shareByEmail(): AppState {
        // Sends the option by email to the typed recipients. Needs a loaded sheet and the READY
        // phase, so a second tap while SENDING does nothing.
        val s = session ?: return _state.value
        val sh = _state.value.share ?: return _state.value
        val sheet = sh.sheet ?: return _state.value
        if (sh.phase != SharePhase.READY) return _state.value
        // shareRecipients reads the typed text; with no recipients nothing is sent and the sheet
        // asks for one.
        if (shareRecipients(sh.emails).isEmpty()) {
            _state.update { it.copy(share = sh.copy(message = "Add at least one email address.")) }
            return _state.value
        }
        // SENDING blocks both this and shareLink until the reply arrives.
        _state.update { it.copy(share = sh.copy(phase = SharePhase.SENDING, message = null)) }
        // The same share tool serves email and link; shareEmailArgs adds the "to" list that
        // shareLinkArgs leaves out.
        val r = api.tool("app_share_option", shareEmailArgs(sheet.tripId, sh.optionId, sh.emails), s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // Mail counts as sent only when the share succeeded and sent_count is above zero.
        val shared = r.ok && bool(r.result, "shared") == true
        val sentAll = shared && (int_(r.result, "sent_count") ?: 0) > 0
        // On success the line is the server's tell_client or a default, so a successful share
        // still shows a message.
        val line = when {
            r.offline -> "No connection. Try again when you are back online."
            !r.ok -> r.error()
            else -> str(r.result, "tell_client")
                ?: "Sharing is not available just now. Please try again shortly."
        }
        // The phase returns to READY in every outcome. Recipients clear only after mail went out,
        // and a link from the reply is kept only if none was held before.
        _state.update {
            it.copy(
                share = it.share?.let { c ->
                    c.copy(
                        phase = SharePhase.READY,
                        // Clear the recipients once mail was sent.
                        emails = if (sentAll) "" else c.emails,
                        url = c.url ?: if (shared) str(r.result, "share_url") else null,
                        message = line,
                        sent = sentAll,
                    )
                },
            )
        }
        return _state.value
    }

    fun shareByEmailAsync() {
        scope.launch { shareByEmail() }
    }

    /**
     * The share link for the option on the open share sheet. A link already issued is handed back
     * as is; otherwise one is asked for, and only an https link is accepted. On failure the sheet
     * carries the reason to show.
     */
    suspend fun shareLink(): String? {
        // Returns the share link for the open sheet, asking the server only when none is held.
        val s = this.session ?: return null
        val sh = _state.value.share ?: return null
        // A link already on the sheet is returned without a request.
        sh.url?.let { return it }
        val sheet = sh.sheet ?: return null
        if (sh.phase != SharePhase.READY) return null
        // SENDING blocks a second request while this one runs.
        _state.update { it.copy(share = sh.copy(phase = SharePhase.SENDING, message = null)) }
        val r = api.tool("app_share_option", shareLinkArgs(sheet.tripId, sh.optionId), s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return null
        }
        // Only an https share_url from a successful share is accepted.
        val url = if (r.ok && bool(r.result, "shared") == true) {
            str(r.result, "share_url")?.takeIf { it.startsWith("https://") }
        } else {
            null
        }
        // No reason is shown when a link came back; otherwise offline, the error text or the
        // server's tell_client explains it.
        val why = when {
            url != null -> null
            r.offline -> "No connection. Try again when you are back online."
            !r.ok -> r.error()
            else -> str(r.result, "tell_client")
                ?: "Sharing is not available just now. Please try again shortly."
        }
        // The phase returns to READY. A new link replaces the held one; otherwise the held one
        // stays.
        _state.update { cur ->
            cur.copy(
                share = cur.share?.let { c ->
                    c.copy(phase = SharePhase.READY, url = url ?: c.url, message = why)
                },
            )
        }
        return url
    }

    /** The link went to the share target; the sheet shows [line] (or nothing, if null). */
    fun shareLinkHandedOff(line: String?) {
        // Null clears the message.
        _state.update { it.copy(share = it.share?.copy(message = line)) }
    }

    // ---- choice flow --------------------------------------------------------

    /** Confirms the read-back sheet with the server. */
    suspend fun confirmChoice(): AppState {
        // Confirms the ready choose sheet with its confirm token and, on success, turns it into a
        // choice with an undo deadline.
        val s = session ?: return _state.value
        val choose = _state.value.choose ?: return _state.value
        val sheet = choose.sheet ?: return _state.value
        val token = sheet.token ?: return _state.value
        // Read before any update, because success closes the compare view and this decides whether
        // to do so.
        val fromCompare = _state.value.compareOpen
        // Only a READY sheet is confirmed, so a second tap while CONFIRMING does nothing.
        if (choose.phase != ChoosePhase.READY) return _state.value
        // The sheet's trip id wins, then the home trip.
        val tripId = sheet.tripId ?: _state.value.homeTrip?.id ?: return _state.value

        // CONFIRMING shows progress and clears any earlier message.
        _state.update { it.copy(choose = choose.copy(phase = ChoosePhase.CONFIRMING, message = null)) }

        val r = api.tool("app_select_option", buildJsonObject { put("confirm_token", token) }, session = s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }

        when {
            // Success needs choice_recorded true; any other ok reply falls through to the blocked
            // branch.
            r.ok && r.result.bool("choice_recorded") == true -> {
                // A missing undo_seconds_left means 600 seconds, so the undo window closes ten
                // minutes from the clock reading below.
                val secs = r.result.int("undo_seconds_left") ?: 600
                // can_undo false gives no deadline at all. The server's option id, state and
                // read-back win over the sheet's where present.
                _state.update { st ->
                    st.copy(
                        choice = ChoiceView(
                            tripId = tripId,
                            optionId = r.result.str("option_id") ?: choose.optionId,
                            label = sheet.label,
                            state = r.result.str("state") ?: "pending",
                            readBack = r.result.str("read_back") ?: sheet.readBack,
                            undoDeadline = if (r.result.bool("can_undo") == false) null
                                else clock() + secs * 1000L,
                            canWithdraw = r.result.bool("can_withdraw") == true,
                        ),
                        choose = null,
                    )
                }
                // A choice confirmed from the compare view closes it and returns to the Trips tab.
                if (fromCompare) {
                    _state.update {
                        it.copy(
                            compareSelected = null,
                            compareOpen = false,
                            tab = Tab.TRIPS,
                        )
                    }
                    // The options pane is selected only when optionsPaneShown says it is on
                    // screen.
                    if (_state.value.optionsPaneShown) selectPane(TripPane.OPTIONS)
                }
                // Reported 1.5 seconds later through reviewMoment.
                reviewMoment("option_chosen")
            }
            else -> {
                // The sheet stays open as BLOCKED with offline, error or server wording.
                val why = when {
                    r.offline -> "No connection. Try again when you are back online."
                    !r.ok -> r.error()
                    else -> r.result.str("tell_client")
                        ?: "Choosing is not available just now. Ask rentafen and the team will help."
                }
                _state.update { it.copy(choose = choose.copy(phase = ChoosePhase.BLOCKED, message = why)) }
            }
        }
        return _state.value
    }

    /** Runs confirmChoice in the engine scope. */
    fun confirmChoiceAsync() { scope.launch { confirmChoice() } }

    // ---- undo / withdraw ----------------------------------------------------

    /**
     * Undoes the choice while the undo window is open, otherwise withdraws it
     * when the choice allows that.
     */
    suspend fun undoChoice(): AppState {
        // Undoes or withdraws the current choice, which may come from state or be rebuilt from the
        // home journey's confirmation when withdrawing is allowed.
        val s = session ?: return _state.value
        // With no choice in state but a withdrawable confirmation, a choice is built without a
        // deadline, so the call below becomes a withdraw.
        val choice = _state.value.choice
            ?: _state.value.let { st ->
                st.homeTrip?.id?.let { tid ->
                    st.homeJourney?.confirmation?.takeIf { it.canWithdraw }?.let {
                        ChoiceView(
                            tripId = tid, optionId = it.optionId, label = null, state = it.state,
                            readBack = null, undoDeadline = null, canWithdraw = true,
                        )
                    }
                }
            } ?: return _state.value

        // Inside the undo window the undo tool is used; after it, withdraw is used only if
        // allowed. With the window closed and no withdraw right, the undo tool is still called and
        // the server decides.
        val withdraw = !choice.canUndo(clock()) && choice.canWithdraw
        val r = api.tool(
            if (withdraw) "app_withdraw_choice" else "app_undo_option",
            buildJsonObject { put("trip_id", choice.tripId) },
            session = s,
        )
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // Success needs undone or withdrawn true; an ok reply without either is a refusal.
        if (!r.ok || (r.result.bool("undone") != true && r.result.bool("withdrawn") != true)) {
            val why = when {
                r.offline -> "No connection. Try again when you are back online."
                !r.ok -> r.error()
                else -> r.result.str("tell_client")
                    ?: "Choosing is not available just now. Ask rentafen and the team will help."
            }
            // Keep the choice and show the reason.
            _state.update {
                // Offline keeps the choice as it was, with the reason. A server refusal marks it
                // confirmed, with no deadline and no withdraw, since the server would not let it
                // go.
                val c = if (r.offline) choice.copy(notice = why)
                    else choice.copy(state = "confirmed", undoDeadline = null, notice = why, canWithdraw = false)
                it.copy(choice = c)
            }
            return _state.value
        }
        // The confirmation is removed locally first, so undoChoice cannot rebuild it before the
        // refresh arrives.
        _state.update { st ->
            val journey = st.journeys[choice.tripId]
            val fresh = journey?.copy(confirmation = null)
            st.copy(
                choice = null,
                journeys = fresh?.let { st.journeys + (choice.tripId to it) } ?: st.journeys,
            )
        }
        // The refresh brings the trip's journey and options back in line with the server.
        refresh()
        return _state.value
    }

    fun undoChoiceAsync() { scope.launch { undoChoice() } }

    // --- decline flow ----

    /**
     * Open the decline sheet for an option on the open home trip.
     */
    suspend fun openDecline(id: String): AppState {
        // Fetches the decline sheet. The same tool is called without a reason to get the sheet and
        // with a reason in confirmDecline to decline.
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip?.id ?: return _state.value
        _state.update {
            it.copy(
                decline = DeclineState(optionId = id, phase = DeclinePhase.LOADING),
            )
        }
        val r = api.tool("app_decline_option", buildJsonObject { put("option_id", id); put("trip_id", trip) }, s)
        if (r.unauthorised) { signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again."); return _state.value }
        // Member moved on while the read was in flight.
        if (_state.value.decline?.optionId != id) return _state.value
        // An unparsable reply blocks the sheet with a general line.
        val sheet = if (r.ok) DeclineSheet.from(r.result) else null
        _state.update { current ->
            current.copy(
                decline = when {
                    r.offline -> DeclineState(id, DeclinePhase.BLOCKED, null, null, "No connection. Try again when you are back online.")
                    sheet == null -> DeclineState(id, DeclinePhase.BLOCKED, null, null, if (r.ok) "This is not available just now. Ask rentafen and the team will help." else r.error())
                    else -> DeclineState(id, DeclinePhase.READY, sheet = sheet)
                },
            )
        }
        return _state.value
    }

    fun openDeclineAsync(id: String) { scope.launch { openDecline(id) } }

    /** Choose the decline reason on the open sheet. */
    fun pickDeclineReason(reason: String) {
        // A reason is taken only on a READY sheet and only if the sheet lists it; anything else
        // leaves the state unchanged.
        _state.update { current ->
            val d = current.decline ?: return@update current
            if (d.phase != DeclinePhase.READY || d.sheet?.reasons?.contains(reason) != true) return@update current
            current.copy(decline = d.copy(reason = reason, message = null))
        }
    }

    fun closeDecline() {
        _state.update { it.copy(decline = null) }
    }

    /**
     * Sends the chosen decline reason. Nothing happens without a reason or while canSend is false.
     */
    suspend fun confirmDecline(): AppState {
        val s = session ?: return _state.value
        val d = _state.value.decline ?: return _state.value
        val reason = d.reason
        if (reason == null || !d.canSend) return _state.value

        // Without a trip id from the sheet or the home trip, nothing is sent.
        val tripId = d.sheet?.tripId ?: _state.value.homeTrip?.id ?: return _state.value // no open trip, nothing to declare
        // SENDING is set from the decline read above, not from the latest state.
        _state.update { st -> st.copy(decline = d.copy(phase = DeclinePhase.SENDING)) }
        val r = api.tool(
            "app_decline_option",
            buildJsonObject {
                put("option_id", d.optionId)
                put("trip_id", tripId)
                put("reason", reason)
            },
            s,
        )
        when {
            r.unauthorised -> signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            // Success needs declined true and an ok reply.
            r.result.bool("declined") == true && r.ok -> {
                // Success: close the sheet and reload the options.
                _state.update { st -> st.copy(decline = null) }
                // Options reload so the declined option drops out or shows its new state.
                loadOptions()
            }
            else -> {
                val why = when {
                    r.offline -> "No connection. Try again when you are back online."
                    !r.ok -> r.error()
                    else -> r.result.str("tell_client")
                        ?: "This is not available just now. Ask rentafen and the team will help."
                }
                // Failure puts the sheet back to READY with the reason, so the user can try again.
                _state.update { st -> st.copy(decline = d.copy(phase = DeclinePhase.READY, message = why)) }
            }
        }
        return _state.value
    }

    /**
     * Undo a sent decline of the given option on the home trip, then reload the options.
     */
    suspend fun undoDecline(id: String): AppState {
        // Undoes a decline; success reloads the options, failure only updates offline.
        val s = session ?: return _state.value
        val tripId = _state.value.homeTrip?.id ?: return _state.value
        val r = api.tool(
            "app_undo_decline",
            buildJsonObject {
                put("option_id", id)
                put("trip_id", tripId)
            },
            s,
        )
        when {
            r.unauthorised -> signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            r.ok -> loadOptions()
            else -> _state.update { st -> st.copy(offline = r.offline) }
        }
        return _state.value
    }

    /**
     * Called when the undo window runs out: the choice is shown as confirmed with no deadline, and
     * a refresh follows.
     */
    suspend fun choiceWindowEnded() {
        // Mark the open choice as confirmed and clear its closing time before re-rendering.
        _state.update { st -> st.copy(choice = st.choice?.copy(state = "confirmed", undoDeadline = null)) }
        refresh()
    }

    fun confirmDeclineAsync() {
        scope.launch { confirmDecline() }
    }

    fun undoDeclineAsync(id: String) {
        scope.launch { undoDecline(id) }
    }

    /**
     * Fire-and-forget send on the engine scope.
     */
    fun sendAsync(text: String, viaChip: String? = null) {
        scope.launch { send(text, viaChip) }
    }

    /** Loads the chip sets from the rollout. Only a non-empty server set replaces the
      *  assumed labels. */
    private suspend fun loadChips(s: Session) {
        // No rollout, or a null reply, leaves the chips as they are.
        val r = api.rollout(s) ?: return
        val lanes = parseChips(r["app_chips"])
        // Only a non-empty lane list replaces the chips; chipsFromServer also receives the
        // built-in AGENT_CHIPS.
        if (lanes.isNotEmpty()) {
            _state.update { it.copy(chips = chipsFromServer(lanes, AGENT_CHIPS)) }
        }
        // The no-trip menu comes from the rollout too: a non-empty lane replaces the
        // assumed words, each tagged with the no_trip lane.
        val nt = parseChips(r["app_no_trip_chips"])
        // Each no-trip chip is tagged with the "no_trip" lane.
        if (nt.isNotEmpty()) {
            _state.update {
                it.copy(
                    noTripChips = nt.map { w -> "no_trip" to w },
                )
            }
        }
    }

    /** Applies the session context: desk privilege, desk shift, summary, open enquiry
      *  count and, when nothing else is open, the latest conversation. */
    private suspend fun applyContext(ctx: JsonObject?, s: Session) {
        // No context object means nothing changes, including the desk grant.
        if (ctx == null) return
        // The desk privilege from the context; a missing flag means not granted.
        val priv = obj(ctx, "privileges")
        // desk must be literally true; a missing privileges object or flag means not granted.
        val deskGranted = priv?.let { bool(it, "desk") } == true
        // Read before the update so a grant that was just revoked can be detected below.
        val hadDesk = state.value.deskGranted
        val openConversationId = str(ctx, "latest_conversation_id")
        _state.update {
            // The latest conversation is adopted only when none is open and the account has no
            // trips and no home trip, so an existing thread is not replaced.
            val canAdoptOrphan = it.conversationId == null && it.trips.isEmpty() && it.homeTripId == null
            it.copy(
                deskGranted = deskGranted,
                deskShift = priv?.let { p -> str(p, "desk_shift") } ?: "none",
                returningSummary = str(ctx, "summary"),
                openEnquiries = arr(ctx, "open_enquiries").size,
                conversationId = it.conversationId ?: if (canAdoptOrphan) openConversationId else null,
                // A desk-granted session lands on the desk tab once; after that the tab
                // is left alone. A session without the grant leaves the desk tab.
                tab = if (deskGranted && !deskDefaulted) Tab.DESK else if (!deskGranted && it.tab == Tab.DESK) Tab.TRIPS else it.tab,
            )
        }
        // Set after the first grant, so later refreshes no longer force the desk tab.
        if (deskGranted && !deskDefaulted) deskDefaulted = true
        // A granted session opens the desk, unless the desk was started by app sign-in
        // and is still signed in.
        desk?.let { d ->
            if (deskGranted && (!d.fromAppSignIn || d.state.value.mode == DeskMode.SIGNED_OUT)) openDesk(s)
        }
        // A revoked grant drops the desk's app session.
        if (!deskGranted && hadDesk) {
            // Losing the grant drops the desk's app session.
            desk?.forgetAppSession()
        }
    }

    /** Rebuilds the client call around [phone]. */
    fun attachClientPhone(phone: DeskPhone?) {
        // A new client-call engine replaces the old one; clientCall is snapshot state, so the
        // shell's strip and sheet follow the new instance.
        clientCall = ClientCallEngine({ name, args -> authedTool(name, args) }, phone, scope, clock)
    }

    // ---------------------------------------------------------------- calls

    /** Calls a tool with the current session. Without a session the reply is a 401;
      *  an unauthorised reply signs the app out. */
    private suspend fun authedTool(name: String, args: JsonObject): ToolReply {
        // The 401 reply built here has an empty result and is returned without calling the server.
        val s = session ?: return ToolReply(401, false, JsonObject(emptyMap()), null)
        val r = api.tool(name, args, s)
        // A real unauthorised reply signs out before being handed back.
        if (r.unauthorised) signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
        return r
    }

    // ------------------------------------------------------------------- help

    /** Opens help for the home trip without waiting for it. */
    fun openHelpAsync() {
        // No home trip means no help to open.
        val id = state.value.homeTrip?.id ?: return
        scope.launch { help.open(id) }
    }

    /** Handles a tap on a call card: "call_now" starts the call, "book" opens the
      *  booking sheet with the card's slots. */
    suspend fun callCardTap(key: String, card: JsonObject) {
        // The card's trip wins, then the home trip; with neither nothing happens.
        val trip = str(card, "trip_id") ?: state.value.homeTrip?.id ?: return
        val slots = CallSlot.list(card)
        // Other keys are ignored.
        when(key) {
            "call_now" -> clientCall.start(trip, slots)
            "book" -> clientCall.openBook("Book a time", str(card, "next_free"), slots)
        }
    }

    /** Books the picked slot on the thread's trip, or else the home trip. */
    suspend fun bookCall(slotAt: String) {
        // The trip comes from the conversation thread, else the home trip.
        val trip = threadTripOf(state.value) ?: state.value.homeTrip?.id ?: return
        clientCall.book(trip, slotAt)
    }

    /**
     * reauth lets the desk ask for a fresh app session. It opens one only while this engine holds
     * a session and the desk grant.
     */
    fun attachDesk(d: DeskEngine) {
        desk = d
        d.reauth = {
            val s = session
            if (s != null && _state.value.deskGranted) openDesk(s)
        }
    }

    /**
     * Exchanges the app session for a desk token. Returns false without a session or desk, or when
     * the reply lacks a suitable token.
     */
    suspend fun openDesk(sess: Session? = null): Boolean {
        val s = sess ?: session ?: return false
        val d = desk ?: return false
        // The desk's own device id is sent, not the app's.
        val r = api.tool("app_desk_session",
            buildJsonObject { put("desk_device", d.deviceId()) }, s)
        val t = str(r.result, "token")
        // The token must be present and start with the expected desk-session prefix; anything else
        // is refused without adopting.
        if (!r.ok || t == null || !t.startsWith("dsk_s_")) return false
        val who = obj(r.result, "agent")
        // The agent's display name and canary flag come along; a missing flag counts as not
        // canary.
        d.adoptAppSession(t, who?.let { str(it, "display_name") },
            who?.let { bool(it, "is_canary") } ?: false)
        return true
    }

    /**
     * Local sign-out after the server refused the session: no sign-out call, because the session
     * is no longer valid.
     */
    private fun signedOutBy(msg: String) {
        signingKey?.delete()                  // the signing key does not outlive the session
        session = null
        store.save(null)
        desk?.forgetAppSession()
        deskDefaulted = false
        // The state resets to a fresh AppState with the message, keeping only the platform and
        // theme.
        _state.update { AppState(signInError = msg, platform = platform, theme = it.theme) }
    }

    /**
     * User sign-out: ends any call on the strip, closes help and tells the server before clearing
     * the session.
     */
    suspend fun signOut(): AppState {
        signingKey?.delete()                  // delete, not abandon
        if (clientCall.state.value.onStrip) clientCall.hangUp()
        help.close()
        // The server's reply is not checked; the local sign-out goes ahead either way.
        session?.let { api.tool("app_sign_out", JsonObject(emptyMap()), it) }
        desk?.forgetAppSession()
        deskDefaulted = false
        session = null
        store.save(null)
        // Theme survives the sign-out.
        _state.update { AppState(platform = platform, theme = it.theme) }
        return _state.value
    }

    /** Creates and registers the device's signing key.
     *  No usable key → nothing is registered. */
    suspend fun enrolSigningKey(): SigningKeyStatus {
        // Enrols this device's signing key and returns how it went; each step also records the
        // status in state.
        val s = session ?: return SigningKeyStatus.NONE
        // Without a platform key hook the device is reported as unsupported.
        val hook = signingKey ?: return signingKeyIs(SigningKeyStatus.UNSUPPORTED)
        val st = api.tool("app_signing_key_state", JsonObject(emptyMap()), s)
        if (!st.ok) return signingKeyIs(SigningKeyStatus.FAILED)
        // Only an explicit false means unsupported; a missing flag carries on.
        if (bool(st.result, "platform_supported") == false)
            return signingKeyIs(SigningKeyStatus.UNSUPPORTED)
        val ch = str(st.result, "challenge") ?: return signingKeyIs(SigningKeyStatus.FAILED)
        // A challenge that challengeBytes cannot turn into bytes fails the enrolment.
        val bytes = challengeBytes(ch) ?: return signingKeyIs(SigningKeyStatus.FAILED)
        // A create that throws counts as FAILED; one that returns null means there is no screen
        // lock.
        val created = runCatching { hook.create(bytes) }.getOrElse { return signingKeyIs(SigningKeyStatus.FAILED) }
            ?: return signingKeyIs(SigningKeyStatus.NO_SCREEN_LOCK)
        val r = api.tool("app_register_signing_key", registerArgs(created, ch), s)
        if (!r.ok) return signingKeyIs(SigningKeyStatus.FAILED)
        // The key id and storage the server reports are kept for display.
        _state.update {
            it.copy(signingKey = SigningKeyStatus.REGISTERED,
                signingKeyId = str(r.result, "key_id"),
                signingKeyStorage = str(r.result, "key_storage"))
        }
        return SigningKeyStatus.REGISTERED
    }

    /**
     * Stores the status and hands it back, so callers can return it in one expression.
     */
    private fun signingKeyIs(st: SigningKeyStatus): SigningKeyStatus {
        _state.update { it.copy(signingKey = st) }
        return st
    }

    @OptIn(ExperimentalEncodingApi::class)
    suspend fun checkSigningKey(): ToolReply? {
        val s = session ?: return null
        val hook = signingKey ?: return null
        val st = api.tool("app_signing_key_state", JsonObject(emptyMap()), s)
        val keyId = st.result.obj("key")?.str("key_id") ?: return st
        val challenge = st.result.str("challenge") ?: return st
        // The device key signs the server's challenge after the user confirms the prompt.
        val signed = suspendCancellableCoroutine<Result<ByteArray>> { c ->
            hook.sign(
                SigningPayload.keyCheck(keyId, challenge),
                "Confirm it's you to check signing on this " + deviceWord(platform),
                { sig: ByteArray -> c.resume(Result.success(sig)) },
                { e: String -> c.resume(Result.failure(RuntimeException(e))) },
            )
        }
        // A failed prompt returns a local 400 reply; "no_key" also clears the key status, since
        // the device no longer holds it.
        val sig = signed.getOrElse {
            if (it.message == "no_key") {
                _state.update { s ->
                    s.copy(
                        signingKey = SigningKeyStatus.NONE,
                        signingKeyId = null,
                        signingKeyStorage = null,
                    )
                }
            }
            // The error text from the platform becomes the reply's error, or "not signed" when
            // there is none.
            return ToolReply(400, false, buildJsonObject { put("error", it.message ?: "not signed") }, null)
        }
        return api.tool(
            "app_signing_key_check",
            buildJsonObject {
                put("key_id", keyId)
                put("challenge", challenge)
                // The DER signature bytes go out base64-encoded.
                put("signature", Base64.encode(sig))
            },
            s,
        )
    }

    /**
     * Records the answer to the push permission prompt and, when granted with a token, registers
     * that token.
     */
    suspend fun pushAnswered(granted: Boolean, pushToken: String?): AppState {
        val s = session ?: return _state.value
        // A denial is recorded locally and not sent.
        if (!granted) {
            _state.update { it.copy(push = PushState.DENIED) }
            return _state.value
        }
        // Granted but without a token means push cannot work on this device.
        if (pushToken == null) {
            _state.update { it.copy(push = PushState.UNAVAILABLE) }
            return _state.value
        }
        val r = api.tool(
            "app_allow_push",
            buildJsonObject {
                put("allowed", true)
                put("push_platform", pushService)
                put("push_token", pushToken)
            },
            s,
        )
        // A failed registration shows UNAVAILABLE and the error text.
        _state.update {
            it.copy(
                push = if (r.ok) PushState.ALLOWED else PushState.UNAVAILABLE,
                lastError = if (r.ok) null else r.error(),
            )
        }
        return _state.value
    }

    fun pushAnsweredAsync(granted: Boolean, pushToken: String?) {
        scope.launch { pushAnswered(granted, pushToken) }
    }

    /**
     * Marks the prompt as on screen.
     */
    fun pushAsking() {
        _state.update { it.copy(push = PushState.ASKING) }
    }

    /**
     * Re-registers a rotated push token, but only after push was allowed.
     */
    suspend fun pushTokenRotated(pushToken: String): AppState {
        val s = session ?: return _state.value
        // Tokens shorter than 20 characters are ignored.
        if (_state.value.push != PushState.ALLOWED || pushToken.length < 20) {
            // push not allowed, or token too short
            return _state.value
        }
        val r = api.tool(
            "app_allow_push",
            buildJsonObject {
                put("allowed", true)
                put("push_platform", pushService)
                put("push_token", pushToken)
            },
            s,
        )
        // Apart from an unauthorised reply, the outcome is not recorded.
        if (r.unauthorised) signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
        return _state.value
    }

    fun pushTokenRotatedAsync(pushToken: String) {
        scope.launch { pushTokenRotated(pushToken) }
    }

    /**
     * The new token is stored even when null; registerVoip then skips until a token arrives.
     */
    fun voipTokenChanged(token: String?) {
        voipToken = token
        scope.launch { registerVoip() }
    }

    /**
     * Registers the VoIP token for the current session once.
     */
    private suspend fun registerVoip() {
        val s = session ?: return
        val t = voipToken ?: return
        // Token "abc" with session token "s1" stores "abcs1"; the same pair skips, and a new
        // session gives a new key and a new registration.
        if (voipRegistered == t + s.token) return // already registered for this session
        val r = api.tool("app_register_voip", buildJsonObject { put("voip_token", t) }, s)
        // Marked only on success, so a failure retries on the next call.
        if (r.ok) voipRegistered = t + s.token
    }

    /**
     * Switches the agent to a blank conversation for a new trip. Needs a signed-in user with a
     * trip, and not already in new-trip mode.
     */
    fun startNewTrip() {
        val s = _state.value
        if (!s.signedIn || s.noTrip || s.newTrip) return
        beforeNewTrip = s.conversationId to s.agent
        // A fresh ripple: the hand-off moment clears, the props have nothing to show yet,
        // and the composer is exactly where it was.
        _state.update {
            // The agent list and conversation id are cleared and the edit sheet closes; the
            // composer text is left alone.
            it.copy(tab = Tab.TRIPS, agent = emptyList(), conversationId = null,
                newTrip = true, editSheetOpen = false)
        }
    }

    /** Return to the live trip conversation. */
    fun backToTrip() {
        // Does nothing unless new-trip mode is on.
        val s = _state.value
        if (!s.newTrip) return
        // With nothing saved, the agent comes back empty with no conversation.
        val (restoreId, restoredAgent) = beforeNewTrip ?: (null to emptyList())
        beforeNewTrip = null
        _state.update {
            it.copy(agent = restoredAgent, conversationId = restoreId, newTrip = false)
        }
    }

    /** Open the Edit-trip sheet for the home trip. The editability verdict comes from the
     *  get_trip_edit_sheet tool, not the trip row. */
    suspend fun openEditTrip(): AppState {
        // Opens the edit sheet at once and fetches the editable fields for the home trip.
        val s = session ?: return _state.value
        val tripId = _state.value.homeTrip?.id ?: return _state.value
        // A sheet from another trip is dropped, so the previous trip's fields never show.
        _state.update {
            it.copy(
                editSheetOpen = true,
                editSheet = it.editSheet?.takeIf { e -> e.tripId == tripId },
                editNotice = null,
            )
        }
        val r = api.tool("get_trip_edit_sheet", buildJsonObject { put("trip_id", tripId) }, s)
        if (r.unauthorised) { signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again."); return _state.value }
        // A failed fetch keeps the sheet open with a notice.
        if (!r.ok) {
            _state.update {
                it.copy(
                    editNotice = if (r.offline) "You're offline. The trip details come back when you are online."
                        else r.error(),
                )
            }
            return _state.value
        }
        val sheet = TripEditSheet.from(r.result)
        // An unparsable sheet keeps the old one with a notice. The change part is rebuilt only
        // with a sheet and while the home trip is unchanged, keeping any hold notice already
        // shown.
        _state.update {
            it.copy(
                editSheet = sheet ?: it.editSheet,
                // No sheet: keep the previous one and say why.
                editNotice = if (sheet == null) "This trip can't be edited here just now." else null,
                // The same fetch carries the change surface: the request-a-change chips and
                // any standing change card.
                tripChange = if (sheet != null && it.homeTrip?.id == tripId) {
                    TripChangeView(
                        tripId = tripId,
                        sheet = TripChangeView.sheetFrom(obj(r.result, "request_change")),
                        card = TripChangeView.cardFrom(obj(r.result, "change_request")),
                        holdNotice = it.tripChange?.holdNotice,
                    )
                } else it.tripChange,
            )
        }
        return _state.value
    }

    /** Fire-and-forget open for callers without a suspend scope. */
    fun openEditTripAsync() {
        scope.launch { openEditTrip() }
    }

    /**
     * Closing keeps the loaded sheet for the next open.
     */
    fun closeEditTrip() =
        _state.update { it.copy(editSheetOpen = false) }

    /** Closes the edit sheet and puts the field's change message in the dock; false if the field can't be changed. */
    fun changeTripField(key: String): Boolean {
        // Needs a loaded sheet and an editable field with this key; otherwise returns false.
        val fields = _state.value.editSheet?.fields ?: return false
        val field = fields.firstOrNull { it.key == key && it.editable } ?: return false
        // The field's change message is put in the dock for the user to send.
        _state.update { it.copy(editSheetOpen = false, dockPrefill = field.changeMessage) }
        return true
    }

    /**
     * The dock read the prefill, so it is cleared.
     */
    fun dockPrefillTaken() =
        _state.update { it.copy(dockPrefill = null) }

    /**
     * Stores draft text in the same field the prefill uses.
     */
    fun setDockDraft(text: String) =
        _state.update { it.copy(dockPrefill = text) }

    /**
     * Makes a listed trip the home trip, clears everything loaded for the old one and reloads it
     * in the background.
     */
    fun selectTrip(id: String) {
        // An unknown trip id, or the trip already shown, does nothing.
        if (_state.value.trips.none { it.id == id }) return
        if (_state.value.homeTripId == id) return
        // Opening a trip removes its "new options" mark.
        _state.update { it.copy(optionsNew = it.optionsNew - id) }
        // Reset everything tied to the previously selected trip before reloading it.
        _state.update {
            // The agent list is kept while a turn is thinking, so the streaming reply has a place
            // to land.
            it.copy(
                homeTripId = id,
                agent = if (it.thinking) it.agent else emptyList(),
                timeline = null,
                wallet = null,
                postTrip = null,
                tripCancel = null,
                cancelBusy = false,
                messages = null,
                tripChange = null,
                changeBusy = false,
                refund = null,
                refundBusy = false,
                tripOptions = null,
                opPay = null,
                payments = null,
            )
        }
        // The loads run in order on the scope, one after another.
        scope.launch {
            loadTimeline()
            loadWallet()
            if (threadShown()) loadMessages()
            loadPostTrip()
            loadCancel()
            loadChange()
            loadRefund()
            loadOptions()
            loadOperatorPay()
            loadPayments()
        }
    }

    /**
     * Leaves first run for the desk tab when granted, else the Trips tab.
     */
    fun finishFirstRun() { _state.update { it.copy(phase = Phase.HOME, tab = if (it.deskGranted) Tab.DESK else Tab.TRIPS) } }

    /**
     * The theme is applied locally at once and then synced with the account in the background.
     */
    fun setTheme(mode: ThemeMode) {
        ConsoleTheme.set(mode)
        _state.update { it.copy(theme = mode) }
        scope.launch { syncAppearance() }
    }

    /**
     * Syncs the theme with the account under appearanceLock and copies ConsoleTheme's choice into
     * state. Returns false without a session.
     */
    suspend fun syncAppearance(): Boolean {
        val cur = session ?: return false
        val ok = appearanceLock.withLock {
            // AppearanceRemote's callback signs out when the account reply is unauthorised.
            val synced = AccountTheme.sync(remote = AppearanceRemote(api, cur) {
                signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            })
            // The state takes ConsoleTheme's choice after the sync, whether or not it succeeded.
            _state.update { it.copy(theme = ConsoleTheme.choice.value) }
            synced
        }
        return ok
    }

    /** Switch pane. */
    fun selectTab(t: Tab) {
        // The desk tab is refused without the grant.
        if (t == Tab.DESK && !_state.value.deskGranted) return // gate blocks before nav
        _state.update {
            // Leaving Trips closes the flight status panel.
            it.copy(tab = t, statusOpen = if (t == Tab.TRIPS) it.statusOpen else false)
        }
        // Each tab loads its own data on arrival: the wallet, a refresh for Trips from HOME, or
        // the profile.
        if (t == Tab.WALLET) scope.launch { loadWallet() }
        if (t == Tab.TRIPS && _state.value.phase == Phase.HOME && session != null) {
            scope.launch { refresh() }
        }
        if (t == Tab.ACCOUNT) scope.launch { loadProfile() }
    }

    // ---- Account drawer (profile view + account management) ----

    /** Load the signed-in user's profile for the account drawer.
     *  Best-effort: a failure only updates the offline flag, not an error. */
    suspend fun loadProfile(): AppState {
        // Loads the profile for the account drawer; the reply may nest it under "profile" or be
        // the profile itself.
        val s = session ?: return _state.value
        val r = api.tool("get_my_profile", JsonObject(emptyMap()), s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest " +
                "Rentafen email to sign in again."); return _state.value
        }
        if (!r.ok) { _state.update { it.copy(offline = r.offline) }; return _state.value }
        // An unparsable profile leaves the old one in place.
        Profile.from(obj(r.result, "profile") ?: r.result)?.let { p ->
            _state.update { it.copy(profile = p, offline = false) }
        }
        return _state.value
    }

    /**
     * Opening a sheet clears busy, notice and error from the last one.
     */
    fun openAccountSheet(sheet: AccountSheet) =
        _state.update {
            it.copy(
                accountSheet = sheet, accountError = false,
                accountBusy = false, accountNotice = null,
            )
        }

    /**
     * The notice is kept on close.
     */
    fun closeAccountSheet() = _state.update { it.copy(
        accountSheet = null, accountBusy = false,
    ) }

    /**
     * codeErrorMessage gives the wording, so offline and known codes read the same as at sign-in.
     */
    private fun accountRefused(r: ToolReply) = _state.update {
        it.copy(accountBusy = false, accountNotice = codeErrorMessage(r), accountError = true)
    }

    /** Save the profile's name and phone together. Both name parts are required. */
    suspend fun saveDetails(firstName: String, lastName: String, phone: String): Boolean {
        // Names are trimmed; an empty first or last name stops before any call.
        val first = firstName.trim(); val last = lastName.trim()
        if (first.isEmpty() || last.isEmpty()) {
            _state.update { it.copy(accountNotice = "Enter your first and last name.", accountError = true) }
            return false
        }
        // The phone is trimmed but sent even when empty.
        return saveProfileFields(buildJsonObject {
            put("first_name", first); put("last_name", last); put("phone", phone.trim())
        })
    }

    /** Change the profile name. Both name parts are required. */
    suspend fun saveName(firstName: String, lastName: String): Boolean {
        val first = firstName.trim(); val last = lastName.trim()
        if (first.isEmpty() || last.isEmpty()) {
            _state.update { it.copy(accountNotice = "Enter your first and last name.", accountError = true) }
            return false
        }
        return saveProfileFields(buildJsonObject {
            put("first_name", first); put("last_name", last)
        })
    }

    /** Set the profile phone. */
    suspend fun savePhone(phone: String): Boolean =
        saveProfileFields(buildJsonObject { put("phone", phone.trim()) })

    /**
     * Confirms the code sent to the new address. Needs an address waiting in emailChangeTo.
     */
    suspend fun verifyEmailChange(code: String): AppState {
        val s = session ?: return _state.value
        val to = _state.value.emailChangeTo ?: return _state.value
        // cleanCode keeps up to six digits, so "12 34-56" becomes "123456"; anything shorter is
        // refused before sending.
        val digits = cleanCode(code)
        if (digits.length != 6) {
            _state.update { it.copy(accountNotice = "Enter the six digits from the email.", accountError = true) }
            return _state.value
        }
        _state.update { it.copy(accountBusy = true, accountNotice = null, accountError = false) }
        val r = api.tool("app_email_change_verify", buildJsonObject {
            put("new_email", to)
            put("code", digits)
        }, s)
        if (r.unauthorised) { signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again."); return _state.value }
        if (!r.ok) { accountRefused(r); return _state.value }
        // The pending address is cleared once the change is verified.
        pendingEmailChange = null
        val p = Profile.from(r.result.obj("profile"))
        // The sheet closes and emailChangeTo clears; a profile in the reply replaces the old one.
        _state.update { it.copy(profile = p ?: it.profile, accountSheet = null, accountBusy = false,
            accountNotice = null, emailChangeTo = null) }
        // Without a profile in the reply, fetch it separately.
        if (p == null) loadProfile()
        return _state.value
    }

    /**
     * Deletes the account, asking for a step-up code first when the session needs one.
     */
    suspend fun deleteAccount(): AppState {
        val s = session ?: return _state.value
        // With step-up known to be needed, the code is requested first; verifyStepUp then calls
        // deleteAccount again.
        if (_state.value.stepUpRequired) return openStepUp("delete_account")

        // The delete sheet is shown busy while the request runs.
        _state.update { it.copy(accountSheet = AccountSheet.DELETE, accountBusy = true, accountNotice = null, accountError = false) }
        val r = api.tool("app_delete_account", buildJsonObject { put("confirm", true) }, s)
        if (r.unauthorised) { signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again."); return _state.value }
        if (!r.ok) {
            // A step-up demand from the server marks it and opens the code sheet in the same way.
            if (isStepUpRequired(r)) {
                _state.update { it.copy(stepUpRequired = true, accountBusy = false) }
                return openStepUp("delete_account")
            }
            accountRefused(r)
            return _state.value
        }
        // Local teardown as in signOut, without the sign-out call, since the account is gone.
        signingKey?.delete()
        if (clientCall.state.value.onStrip) clientCall.hangUp()
        help.close()
        desk?.forgetAppSession()
        deskDefaulted = false
        session = null
        store.save(null)
        // Start from a fresh state, keeping only the platform and the chosen theme.
        _state.update { AppState(signInError = ACCOUNT_DELETED_NOTICE,
            platform = platform, theme = it.theme) }
        return _state.value
    }

    /**
     * Back from the code step to entering an address.
     */
    fun emailChangeBack() { _state.update { it.copy(accountNotice = null, accountError = false, emailChangeTo = null) } }

    /**
     * Loads the change-request status for the home trip from the chosen stage on.
     */
    suspend fun loadChange(): AppState {
        val s = session ?: return _state.value
        // An unknown stage gives indexOf("") of -1, which counts as before "chosen", so the change
        // is cleared.
        val trip = _state.value.homeTrip ?: return _state.value
        // Trips that have not reached the "chosen" stage carry no change request.
        if (JOURNEY_STAGES.indexOf(trip.journeyStage ?: "") < JOURNEY_STAGES.indexOf("chosen")) {
            // Cleared only if the home trip is still the one checked.
            _state.update { if (it.homeTripId != trip.id) it else it.copy(tripChange = null) }
            return _state.value
        }
        val r = api.tool(
            "app_change_request_status",
            buildJsonObject { put("trip_id", trip.id) },
            s,
        )
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // A failed read keeps what is shown.
        if (!r.ok) return _state.value
        // A missing trip id is filled from the requested trip.
        val v = TripChangeView.from(r.result)?.let { it.copy(tripId = it.tripId ?: trip.id) }
        _state.update { if (it.homeTripId != trip.id) it else it.copy(tripChange = v) }
        return _state.value
    }

    fun openChangeSheet(): Boolean {
        // Returns false when no change sheet has loaded.
        val sheet = _state.value.homeChange()?.sheet ?: return false
        // The form opens on the sheet's default kind, with that kind's preset value.
        val k = sheet.kinds.first { it.key == sheet.defaultKind }
        // The change sheet replaces the edit sheet and starts with an empty note.
        _state.update {
            it.copy(
                changeSheetOpen = true,
                // The change sheet takes over from the edit sheet, as changeTripField does.
                editSheetOpen = false,
                changeKind = k.key,
                changeValue = k.value ?: "",
                changeNote = "",
                changeNotice = null,
            )
        }
        return true
    }

    fun closeChangeSheet() {
        // Held open while a request is in flight.
        _state.update { if (it.changeBusy) it else it.copy(changeSheetOpen = false, changeNotice = null) }
    }

    fun setChangeKind(key: String): Boolean {
        // Only a kind listed on the sheet is accepted; its preset value replaces the typed one.
        val k = _state.value.homeChange()?.sheet?.kinds?.firstOrNull { it.key == key } ?: return false
        _state.update { it.copy(changeKind = k.key, changeValue = k.value ?: "", changeNotice = null) }
        return true
    }

    fun setChangeValue(v: String) {
        _state.update { st ->
            // The selected kind's character limit, or 500 when it has none.
            val max = st.homeChange()?.sheet?.kinds?.firstOrNull { it.key == st.changeKind }?.maxChars ?: 500
            // The value is cut to the kind's maxChars, or 500: with maxChars 10, "ABCDEFGHIJKL"
            // becomes "ABCDEFGHIJ".
            st.copy(changeValue = v.take(max), changeNotice = null)
        }
    }

    fun setChangeNote(v: String) {
        // The note is capped at 500 characters.
        _state.update { it.copy(changeNote = v.take(500)) }
    }

    /**
     * Runs one change-request tool against the home trip and settles the change state.
     * Returns whether the server accepted the call.
     */
    private suspend fun changeCall(
        tool: String,
        ok: (JsonObject) -> Boolean,
        extra: JsonObjectBuilder.() -> Unit = {},
    ): Boolean {
        // Shared runner for change tools: guards against overlap, sends trip_id plus extra fields
        // and applies any block and notice from the reply.
        val s = session ?: return false
        val trip = _state.value.homeTrip?.id ?: return false
        // A call already in flight makes this return false without sending.
        if (_state.value.changeBusy) return false
        _state.update { it.copy(changeBusy = true, changeNotice = null) }
        val r = api.tool(tool, buildJsonObject {
            put("trip_id", trip)
            extra()
        }, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return false
        }
        // Done needs an ok reply and the caller's test.
        val done = r.ok && ok(r.result)
        // A block in the reply replaces the change view, with its trip id filled from the home
        // trip.
        val block = if (r.ok) {
            TripChangeView.from(obj(r.result, "block"))?.let { it.copy(tripId = it.tripId ?: trip) }
        } else {
            null
        }
        // No notice on success; an ok refusal shows tell_client, which may be null.
        val notice = when {
            done -> null
            r.ok -> str(r.result, "tell_client")
            r.offline -> "No connection. Nothing was sent."
            else -> r.error()
        }
        // If the home trip changed during the call, only the busy flag is released.
        _state.update {
            // The home trip changed while the call was in flight: only release the busy flag.
            if (it.homeTripId != trip) {
                it.copy(changeBusy = false)
            } else {
                it.copy(
                    tripChange = block ?: it.tripChange,
                    changeSheetOpen = if (done) false else it.changeSheetOpen,
                    changeBusy = false,
                    changeNotice = notice,
                )
            }
        }
        return done
    }

    suspend fun sendChangeRequest(): Boolean {
        val st = _state.value
        // The chosen kind, else the sheet's default; without either nothing is sent.
        val kind = st.changeKind ?: st.homeChange()?.sheet?.defaultKind ?: return false
        val value = st.changeValue.trim()
        val note = st.changeNote.trim().take(500)
        // The test is { true }, so any ok reply counts as done.
        return changeCall("app_change_request", { true }) {
            put("kind", kind)
            put("value", value)
            put("note", note)
        }
    }

    fun sendChangeRequestAsync() {
        scope.launch { sendChangeRequest() }
    }

    /**
     * Dispatches a change-card button; unknown keys return false.
     */
    suspend fun changeAction(key: String): Boolean = when (key) {
        "withdraw" -> changeCall("app_change_request_withdraw", { true })
        "keep", "agree" -> changeCall("app_change_request_decide", { true }) {
            // "keep" and "agree" are sent as the decision.
            put("decision", key)
        }
        "new_request" -> {
            // The sheet is needed before the form can open.
            if (_state.value.homeChange()?.sheet == null) {
                // The sheet is loaded first when missing, so openChangeSheet has kinds to use.
                loadChange()
            }
            openChangeSheet()
        }
        else -> false
    }

    fun changeActionAsync(key: String) {
        scope.launch { changeAction(key) }
    }

    // === CANCEL TRIP ===

    /** Load the cancel screen for the open trip. When the trip's journey stage is
     * unknown, in flight or landed, the cancel view is cleared instead of fetched. */
    suspend fun loadCancel(): AppState {
        // Loads the cancel screen for the home trip unless its stage rules cancelling out.
        val s = session ?: return state.value
        val trip = state.value.homeTrip ?: return state.value
        // Unknown, in-flight and landed trips have their cancel view cleared without a call.
        if (trip.journeyStage == null || trip.journeyStage == "in_flight" || trip.journeyStage == "landed") {
            _state.update { current ->
                if (current.homeTripId != trip.id) current
                else current.copy(tripCancel = null)
            }
            return state.value
        }
        // A failed fetch keeps the cancel view that was already shown.
        val reply = api.tool(
            "app_cancel_screen",
            buildJsonObject { put("trip_id", trip.id) },
            s,
        )
        if (reply.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return state.value
        }
        val cancel = if (reply.ok) TripCancelView.from(reply.result) else null
        // An ok but unparsable reply clears the view; a failed call keeps the old one.
        _state.update { current ->
            if (current.homeTripId != trip.id) current
            else current.copy(
                tripCancel = cancel ?: if (reply.ok) null else current.tripCancel,
            )
        }
        return state.value
    }

    /** Open the cancel piece from the trip view, on the Trips tab. */
    suspend fun openCancel(): AppState {
        // Needs a home trip; opens the cancel piece on the Trips tab and loads it.
        if (state.value.homeTrip == null) return state.value
        _state.update {
            it.copy(
                tab = Tab.TRIPS,
                cancelOpen = true,
                cancelNotice = null,
            )
        }
        return loadCancel()
    }

    /** Fire-and-forget open. */
    fun openCancelAsync() { scope.launch { openCancel() } }

    /** Leave the cancel piece. */
    fun closeCancel() {
        _state.update { it.copy(cancelOpen = false, cancelSheet = null, cancelBusy = false, cancelNotice = null) }
    }

    /** Mount the sure-sheet. No-op when no cancel view is loaded. */
    fun openCancelSheet(kind: String) {
        // The sure-sheet opens only with a cancel view, with an empty note.
        _state.update { current ->
            if (current.tripCancel == null) current
            else current.copy(cancelSheet = kind, cancelNote = "", cancelNotice = null)
        }
    }

    /** Dismiss the sure-sheet. Held open while busy. */
    fun closeCancelSheet() {
        // Held open while busy.
        _state.update { current -> if (current.cancelBusy) current else current.copy(cancelSheet = null, cancelNotice = null) }
    }

    /** The change note, capped to 500 characters. */
    fun setCancelNote(v: String) {
        _state.update { it.copy(cancelNote = v.take(500)) }
    }

    /**
     * POST a guarded cancel-request endpoint.  [ok] reads the per-endpoint success flag
     * off the result; otherwise the reply's notice is surfaced.
     */
    private suspend fun cancelCall(
        tool: String,
        ok: (JsonObject) -> Boolean,
        extra: JsonObjectBuilder.() -> Unit = {},
    ): Boolean {
        // Shared runner for cancel tools; same shape as changeCall, with the cancel screen in
        // place of the change block.
        val s = session ?: return false
        val trip = _state.value.homeTrip?.id ?: return false
        // A call in flight blocks another.
        if (_state.value.cancelBusy) return false

        _state.update { it.copy(cancelBusy = true, cancelNotice = null) }
        val args = buildJsonObject {
            put("trip_id", trip)
            extra()
        }
        val r = api.tool(tool, args, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return false
        }
        // The caller's test reads the tool's own success flag.
        val done = r.ok && ok(r.result)
        // A screen in the reply replaces the cancel view.
        val screen = if (r.ok) TripCancelView.from(obj(r.result, "screen")) else null
        val notice = when {
            done -> null
            r.ok -> str(r.result, "tell_client")
            r.offline -> "No connection. Nothing was sent."
            else -> r.error()
        }

        // Success closes both the cancel piece and the sheet; on failure they stay open with the
        // notice.
        _state.update { st ->
            if (st.homeTripId != trip) {
                st.copy(cancelBusy = false)  // home trip changed meanwhile
            } else {
                st.copy(
                    cancelBusy = false,
                    tripCancel = screen ?: st.tripCancel,
                    cancelOpen = if (done) false else st.cancelOpen,
                    cancelSheet = if (done) null else st.cancelSheet,
                    cancelNotice = notice,
                )
            }
        }
        return done
    }

    /** Sends the cancel request with the client's note. */
    suspend fun sendCancelRequest(): Boolean {
        // The note is trimmed and capped at 500 characters.
        val note = _state.value.cancelNote.trim().take(500)
        return cancelCall(
            "app_cancel_request",
            { it["ok"]?.jsonPrimitive?.booleanOrNull == true },
            { put("note", note) },
        )
    }

    /** Launches [sendCancelRequest] in the engine scope. */
    fun sendCancelRequestAsync() {
        scope.launch { sendCancelRequest() }
    }

    /** Take a pending request back. */
    suspend fun withdrawCancelRequest(): Boolean = cancelCall(
        "app_cancel_request_withdraw",
        { it["withdrawn"]?.jsonPrimitive?.booleanOrNull == true },
    )

    /** Launches [withdrawCancelRequest] in the engine scope. */
    fun withdrawCancelRequestAsync() {
        scope.launch { withdrawCancelRequest() }
    }

    /** Withdraw the current enquiry and refresh the state after it succeeds. */
    suspend fun withdrawEnquiry(): Boolean {
        // Runs through cancelCall, so it shares the cancel busy flag and notice.
        val done = cancelCall(
            "app_withdraw_enquiry",
            { it["withdrawn"]?.jsonPrimitive?.booleanOrNull == true },
        )
        // A refresh follows only when the withdrawal went through.
        if (done) refresh()
        return done
    }

    /** Launches [withdrawEnquiry] in the engine scope. */
    fun withdrawEnquiryAsync() {
        scope.launch { withdrawEnquiry() }
    }

    /** Fetch the refund status of the home trip. */
    suspend fun loadRefund(): AppState {
        // Loads the refund for the home trip; every trip is asked, whatever its stage.
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip ?: return _state.value

        val args = buildJsonObject { put("trip_id", trip.id) }
        val r = api.tool("app_refund_status", args, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        val view = if (r.ok) RefundView.from(obj(r.result, "refund"), trip.id) else null
        // A failed call keeps the old refund; an ok one replaces it, even with null.
        _state.update {
            if (it.homeTripId != trip.id) it
            else it.copy(refund = if (r.ok) view else it.refund)
        }
        return _state.value
    }

    fun refundAction(b: RefundButton, platform: RentafenPlatform?) {
        // Dispatches a refund button; unknown actions do nothing, and open_url needs both a link
        // and a platform.
        when (b.action) {
            "open_url" -> b.url?.let { url -> platform?.let { InAppTab.open(it, url) {} } }
            "find_another_flight" -> startNewTrip()
            "add_btc_address" -> openRefundAddress()
            else -> {}
        }
    }

    fun openRefundAddress() {
        // Opens only when the refund wants an address, with an empty field.
        _state.update {
            if (it.homeRefund()?.wantsAddress == true) {
                it.copy(refundAddressOpen = true, refundAddress = "", refundNotice = null)
            } else {
                it
            }
        }
    }

    fun closeRefundAddress() {
        // Held open while the address is sending.
        _state.update { if (it.refundBusy) it else it.copy(refundAddressOpen = false, refundNotice = null) }
    }

    fun setRefundAddress(v: String) {
        // Trimmed and capped at 100 characters on each keystroke.
        _state.update { it.copy(refundAddress = v.trim().take(100), refundNotice = null) }
    }

    /** Tell Rentafen where to send a refund that needs an address. */
    suspend fun sendRefundAddress(): Boolean {
        // Sends the refund address for the home trip; returns whether the server changed it.
        val s = session ?: return false
        val trip = _state.value.homeTrip?.id ?: return false
        val address = _state.value.refundAddress.trim()
        // A send in flight or an empty address stops here.
        if (_state.value.refundBusy || address.isEmpty()) return false
        _state.update { it.copy(refundBusy = true, refundNotice = null) }

        val r = api.tool(
            "app_refund_btc_address",
            buildJsonObject {
                put("trip_id", trip)
                put("address", address)
            },
            s,
        )
        if (r.unauthorised) {
            signedOutBy(
                "Your app session has ended. Open the link in your latest Rentafen email to sign in again."
            )
            return false
        }
        // Success needs changed true.
        val changed = r.ok && r.result.bool("changed") == true
        // The reply may carry the refund as it stands after saving.
        val fresh = if (changed) RefundView.from(r.result.obj("refund"), trip) else null
        // An ok reply without a change shows tell_client or "Nothing was changed."
        val notice = when {
            changed -> null
            r.ok -> r.result.str("tell_client") ?: "Nothing was changed."
            r.offline -> "No connection. Nothing was sent."
            else -> r.error()
        }
        // Success closes the form and empties the field; a trip switch only releases busy.
        _state.update { cur ->
            if (cur.homeTripId != trip) {
                cur.copy(refundBusy = false)
            } else {
                cur.copy(
                    refund = fresh ?: cur.refund,
                    refundAddressOpen = if (changed) false else cur.refundAddressOpen,
                    refundAddress = if (changed) "" else cur.refundAddress,
                    refundBusy = false,
                    refundNotice = notice,
                )
            }
        }
        // Saved, but the reply carried no refund: read it again.
        if (changed && fresh == null) loadRefund()
        return changed
    }

    fun sendRefundAddressAsync() {
        scope.launch { sendRefundAddress() }
    }

    /** Open the fee screen for the trip on show. */
    suspend fun openFee(): AppState {
        // Needs a home trip; opens the fee screen on the Trips tab with the old fee cleared, then
        // loads it.
        if (_state.value.homeTrip == null) return _state.value
        _state.update {
            it.copy(
                tab = Tab.TRIPS,
                sheetOpen = false,
                feeOpen = true,
                fee = null,
            )
        }
        return loadFee()
    }

    fun openFeeAsync() {
        scope.launch { openFee() }
    }

    fun closeFee() {
        // Closing also ends any secure-payment check.
        _state.update { it.copy(feeOpen = false, feeBusy = false, fee = null, secureChecking = null) }
    }

    /** The secure payment link was opened: remember the trip while its fee is due. */
    fun securePayOpened() {
        // The trip is remembered only while the secure view's state is fee_due.
        _state.update { st ->
            val s = st.homeSecure
            if (s?.state == "fee_due") {
                st.copy(secureChecking = st.homeTrip?.id)
            } else {
                st
            }
        }
    }

    // ── the secure-message doorbell ───────────────────────────────────────────────────

    fun secureCheckingEnded() {
        _state.update { it.copy(secureChecking = null) }
    }

    // ── real actions ──────────────────────────────────────────────────────────────────

    suspend fun loadFee(): AppState {
        // Loads the fee screen for the home trip.
        val s = session ?: return _state.value
        val home = _state.value.homeTrip ?: return _state.value
        val tid = home.id ?: return _state.value
        val r =
            api.tool(
                "app_fee_screen",
                buildJsonObject { put("trip_id", tid) },
                s,
            )
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // A failed call keeps the old fee and shows why.
        if (!r.ok) {
            _state.update {
                it.copy(
                    offline = r.offline,
                    feeNotice =
                        if (r.offline) {
                            "No connection. Your deposit will load when you are back online."
                        } else {
                            r.error()
                        },
                )
            }
            return _state.value
        }
        _state.update {
            // An unparsable reply keeps the old fee.
            it.copy(
                fee = FeeScreen.from(r.result) ?: it.fee,
                offline = false,
            )
        }
        return _state.value
    }

    /**
     * Asks for the fee payment link. Returns null without a session or link.
     */
    suspend fun payLink(): String? {
        val s = session ?: return null
        // The kind is recorded before the request, whatever its outcome.
        lastLinkKind = "brokerage_fee_pay"
        val home = _state.value.homeTrip
        val tid = home?.id
        _state.update { it.copy(feeBusy = true, feeNotice = null) }
        val r =
            api.tool(
                "get_payment_link",
                buildJsonObject {
                    // trip_id is sent only with a home trip.
                    if (tid != null) put("trip_id", tid)
                },
                s,
            )
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return null
        }
        val url = if (r.ok) r.result.str("link") else null
        // No link leaves a notice: the server's tell_client on an ok reply, the error otherwise.
        _state.update {
            it.copy(
                feeBusy = false,
                feeNotice = if (url != null) null else if (r.ok) r.result.str("tell_client") else r.error(),
            )
        }
        return url
    }

    /** Re-reads the fee and wallet after a pay link returns, then the secure view and timeline where they apply. */
    suspend fun feeReturned(): AppState {
        // Runs after the pay link returns: the fee and wallet reload first.
        loadFee()
        // Money may have moved.
        loadWallet()
        // A secure view on screen triggers a full refresh.
        if (_state.value.homeSecure != null) {
            refresh()
        }
        // A paid fee also reloads the timeline.
        if (_state.value.fee?.paid ==
            true
        ) {
            loadTimeline()
        }
        return _state.value
    }

    fun feeReturnedAsync() {
        scope.launch { feeReturned() }
    }


    /**
     * Loads the status timeline; an unparsable reply keeps the old one.
     */
    suspend fun loadTimeline(): AppState {
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip?.id ?: return _state.value
        val t = api.tool("get_trip_status_timeline", buildJsonObject { put("trip_id", trip) }, s)
        if (t.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        if (t.ok) {
            val tl = Timeline.from(t.result)
            if (tl != null) {
                _state.update { it.copy(timeline = tl, offline = false) }
            }
        } else {
            _state.update { it.copy(offline = t.offline) }
        }
        return _state.value
    }

    /**
     * Loads up to 100 messages for the home trip.
     */
    suspend fun loadMessages(): AppState {
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip?.id ?: return _state.value
        val r = api.tool(
            "get_trip_messages",
            buildJsonObject {
                put("trip_id", trip)
                put("limit", 100)
            },
            s,
        )
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // A failed load keeps the messages shown, or an empty list, so the thread renders with the
        // notice.
        if (!r.ok) {
            _state.update {
                it.copy(
                    offline = r.offline,
                    messages = it.messages ?: emptyList(),
                    messageNotice = if (r.offline) "No connection. Messages will load when you are back online." else r.error(),
                )
            }
            return _state.value
        }
        // Messages that do not parse are dropped.
        val msgs = arr(r.result, "messages").mapNotNull { TripMessage.from(it as? JsonObject) }
        // Drop the result if the home trip changed while loading.
        if (_state.value.homeTrip?.id != trip) {
            return _state.value
        }
        _state.update { it.copy(offline = false, messages = msgs) }
        // Operator questions reload after each message load.
        loadOperatorQuestions()
        return _state.value
    }

    /**
     * Loads the operator questions; a failed call changes nothing.
     */
    suspend fun loadOperatorQuestions(): AppState {
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip?.id ?: return _state.value
        val r = api.tool("app_operator_questions", buildJsonObject { put("trip_id", trip) }, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        if (!r.ok) {
            return _state.value
        }
        val qs = OperatorQuestions.from(r.result)
        // Applied only if the home trip has not changed.
        _state.update {
            if (it.homeTrip?.id == trip) it.copy(operatorQuestions = qs) else it
        }
        return _state.value
    }

    /**
     * Points the agent at one option; an option without a known label cannot be asked about.
     */
    fun startAskOperator(optionId: String): Boolean {
        val label = optionLabel(_state.value, optionId) ?: return false
        // The agent sheet opens with the option as focus; send adds it to a typed turn.
        _state.update {
            it.copy(
                sheetOpen = true,
                messageNotice = null,
                askOperator = AskOperatorState(optionId, label),
                // The ask moves from the option's detail sheet to the agent.
                optionDetail = null,
            )
        }
        // Messages load in the background so the thread shows.
        scope.launch { loadMessages() }
        return true
    }

    // ---------- Rating the trip ----------

    /**
     * The client rates the current trip: stars, optional topics, an optional comment.
     * A no-op without a session, a trip, or anything to send, or while a rating is in flight.
     */
    suspend fun rateTrip(stars: Int, comment: String, topics: List<String> = emptyList()): AppState {
        // Sends a trip rating; returns after reloading the post-trip view.
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip?.id ?: return _state.value
        // Stars outside 1..5 with a blank comment send nothing, as does a call while busy. Zero
        // stars with a comment sends just the comment.
        if (_state.value.ratingBusy || (stars !in 1..5 && comment.isBlank())) return _state.value

        _state.update { it.copy(ratingBusy = true, ratingNotice = null) }
        val body = buildJsonObject {
            put("trip_id", trip)
            // Stars go only when in 1..5.
            if (stars in 1..5) put("stars", stars)
            if (topics.isNotEmpty()) put("topics", JsonArray(topics.map { JsonPrimitive(it) }))
            // The comment is trimmed, left out when empty, and capped at 500 characters.
            comment.trim().takeIf { it.isNotEmpty() }?.let { put("comment", it.take(500)) }
        }
        val r = api.tool("app_rate_trip", body, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // Success needs recorded true.
        val recorded = r.ok && bool(r.result, "recorded") == true
        val notice = when {
            recorded -> null
            r.ok -> str(r.result, "tell_client")
            r.offline -> "No connection. Your rating was not sent."
            else -> r.error()
        }
        // busy clears in every outcome.
        _state.update { it.copy(ratingBusy = false, ratingNotice = notice) }
        if (recorded) reviewMoment("trip_rated")
        // The post-trip view reloads whatever the outcome.
        return loadPostTrip()
    }

    fun rateTripAsync(stars: Int, comment: String, topics: List<String> = emptyList()) {
        scope.launch { rateTrip(stars, comment, topics) }
    }

    // ---------- Documents: the wallet ----------

    suspend fun loadWallet(): AppState {
        // Loads the documents for the home trip, or the account when there is none.
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip?.id
        val body = buildJsonObject { trip?.let { put("trip_id", it) } }
        val r = api.tool("list_my_documents", body, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // A failed load keeps the wallet and shows a notice.
        if (!r.ok) {
            _state.update {
                it.copy(
                    offline = r.offline,
                    walletNotice = if (r.offline) "No connection. Your documents will load when you are back online." else r.error(),
                )
            }
            return _state.value
        }
        // Wallet.from receives the trip id too.
        _state.update { it.copy(offline = false, wallet = Wallet.from(r.result, trip)) }
        // With a trip the travellers are loaded too; without one they are cleared.
        if (_state.value.homeTrip != null) {
            // Travellers load only with a home trip; otherwise they are cleared.
            loadTravellers()
        } else {
            _state.update { it.copy(travellers = null) }
        }
        return _state.value
    }

    /**
     * Checks and saves the open traveller form.
     */
    suspend fun saveTravellerForm(): AppState {
        val s = session ?: return _state.value
        val f = _state.value.travellerForm ?: return _state.value
        // A save in flight blocks another.
        if (f.busy) return _state.value
        val trip = _state.value.homeTrip?.id ?: return _state.value
        // Today's date goes to travellerSave as YYYY-MM-DD, each part zero-padded.
        val d = today()
        val save = travellerSave(
            f,
            d.y.toString().padStart(4, '0') + "-" +
                d.m.toString().padStart(2, '0') + "-" +
                d.d.toString().padStart(2, '0'),
        )
        // A Fix result shows its line and fields without sending.
        if (save is TravellerSave.Fix) {
            _state.update { it.copy(travellerForm = it.travellerForm?.copy(notice = save.line, problems = save.fields)) }
            return _state.value
        }
        val ok = save as TravellerSave.Ok
        // busy is set and the old problems cleared before the call.
        _state.update {
            it.copy(travellerForm = it.travellerForm?.copy(busy = true, notice = null, problems = emptySet()))
        }
        // weight_kg goes out as a number and bags as an integer; other fields as strings.
        val args = buildJsonObject {
            put("trip_id", trip); put("traveller_index", f.index)
            // Numeric fields go out as JSON numbers, the rest as strings.
            for ((k, v) in ok.args) when (k) {
                "weight_kg" -> put(k, v.toDouble())
                "bags" -> put(k, v.toInt())
                else -> put(k, v)
            }
        }
        val r = api.tool("save_trip_passenger", args, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // Anything but saved true is a refusal.
        if (!(r.ok && r.result.bool("saved") == true)) {
            // Problem fields come from the reply and mark the form.
            val problems = r.result.arr("problems")
                .mapNotNull { (it as? JsonObject)?.str("field") }.toSet()
            // The line is chosen in order: offline, not open for this trip, field problems, then
            // the error text.
            val line = when {
                r.offline -> "No connection. Nothing was sent; try again when you are back online."
                r.result.bool("available") == false ->
                    "Adding details in the app is not open for this trip yet. The team will ask for them before the flight."
                problems.isNotEmpty() -> fixLine(problems)
                else -> r.error().replaceFirstChar { it.uppercase() }
            }
            _state.update {
                it.copy(
                    offline = r.offline,
                    travellerForm = it.travellerForm?.copy(busy = false, notice = line, problems = problems),
                )
            }
            return _state.value
        }
        // Success closes the form; the notice says whether everyone's details are now in.
        _state.update {
            it.copy(travellerForm = null, offline = false, walletNotice =
                if (r.result.bool("all_complete") == true)
                    "Everyone's details are in. Stored securely and deleted after the trip."
                else "Saved. Stored securely and deleted after the trip.")
        }
        // Travellers, wallet and a full refresh follow a save.
        loadTravellers(); loadWallet(); refresh()
        return _state.value
    }

    fun saveTravellerFormAsync() { scope.launch { saveTravellerForm() } }

    /** Where each document lives (get_document_link). Without a link, the
     *  notice says what the server told the client or why it failed. */
    suspend fun documentLink(kind: String): String? {
        // The fee payment kind goes through payLink, which also sets lastLinkKind.
        if (kind == "brokerage_fee_pay") return payLink()
        lastLinkKind = kind
        val s = session ?: return null
        val tripId = _state.value.homeTrip?.id
        // trip_id is sent only with a home trip.
        val r = api.tool(
            "get_document_link",
            buildJsonObject { if (tripId != null) put("trip_id", tripId); put("kind", kind) },
            s,
        )
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return null
        }
        val link = if (r.ok) r.result.str("link") else null
        // No link shows tell_client, a default line, or the error text.
        _state.update {
            it.copy(
                walletNotice = when {
                    link != null -> null
                    r.ok -> r.result.str("tell_client") ?: "We will send it to you directly once it is ready."
                    else -> r.error()
                },
            )
        }
        return link
    }

    // ── SIGNING (portal link, confirmation, or paper) ───────────────────────

    suspend fun signingRoute(): JsonObject? {
        // Returns the raw signing route for the home trip, or null on failure.
        val s = session ?: return null
        val tripId = _state.value.homeTrip?.id
        val r = api.tool(
            "get_signing_route",
            buildJsonObject { if (tripId != null) put("trip_id", tripId) },
            s,
        )
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return null
        }
        // A failure shows its error on the fee notice.
        if (!r.ok) {
            _state.update { it.copy(feeNotice = r.error()) }
            return null
        }
        return r.result
    }

    /** Open the managing agent's signing portal, then confirm the contract is
     *  signed. Null when there is no live portal (the notice explains why). */
    suspend fun portalLink(): String? {
        // Busy while the route is read.
        _state.update { it.copy(feeBusy = true) }
        val route = signingRoute()
        val url = route?.str("portal_url")
        // No portal shows the route's tell_client, keeping the old notice when it has none.
        _state.update {
            it.copy(
                feeBusy = false,
                feeNotice = when {
                    url != null -> null
                    route != null -> route.str("tell_client") ?: it.feeNotice
                    else -> it.feeNotice
                },
            )
        }
        return url
    }

    /** Confirm the contract was signed in the portal. */
    suspend fun confirmPortalSigned(): AppState = signingWrite("confirm_portal_signed")

    /** Choose the paper signing path. */
    suspend fun choosePaper(): AppState = signingWrite("choose_paper_signing")

    /**
     * Runs a signing write for the home trip; success returns a full refresh.
     */
    private suspend fun signingWrite(tool: String): AppState {
        val s = session ?: return _state.value
        val tripId = _state.value.homeTrip?.id
        _state.update { it.copy(feeBusy = true) }
        val r = api.tool(tool, buildJsonObject { if (tripId != null) put("trip_id", tripId) }, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        _state.update { it.copy(feeBusy = false, feeNotice = if (r.ok) null else r.error()) }
        if (r.ok) return refresh()
        return _state.value
    }

    /** Update the e-sign step — only while there is one; otherwise nothing changes. */
    private fun esignIs(f: (EsignState) -> EsignState) {
        // Does nothing while no e-sign flow is open, so late callbacks cannot bring one back.
        _state.update { st -> st.esign?.let { st.copy(esign = f(it)) } ?: st }
    }

    /** The contract could not be signed — say why and offer the paper path. */
    private fun esignRefused(
        tripId: String?,
        reason: String?,
        tell: String?,
        status: String? = null,
    ): EsignState =
        EsignState(
            tripId = tripId,
            stage = EsignStage.REFUSED,
            reason = reason,
            resultTitle = esignRefusalTitle(reason),
            tell = tell ?: "Download or print the contract, sign it, then scan the signed copy back here.",
            status = status,
        )

    // The electronic signing flow for a trip, the home trip when none is given. It opens in place
    // and loads its state:
    //
    //     BEGIN (app_esign_state + app_esign_begin)  ->  READ
    suspend fun openEsign(tripId: String? = null): AppState {
        // Starts the e-sign flow; the run number lets a late result see it has been replaced or
        // closed.
        esignRun++
        val run = esignRun
        // The given trip, else the home trip.
        val trip = tripId ?: _state.value.homeTrip?.id
        // The document viewer closes and a fresh flow starts for the trip.
        _state.update { it.copy(document = null, esign = EsignState(tripId = trip)) }

        // retryKey true allows one key re-enrolment.
        val next = loadEsign(trip, retryKey = true)
        // A newer open, or a flow closed meanwhile, makes this result stale.
        if (run != esignRun || _state.value.esign == null) return _state.value
        // The result replaces the flow only while it is still current.
        _state.update { it.copy(esign = next) }
        return _state.value
    }

    /** Load the trip's signing state and, when a signature is open, the contract itself.
     *  Returns the next EsignState to show. When the API names `no_device_key` and this phone
     *  holds a key, the key is enrolled again and the API asked once more. */
    private suspend fun loadEsign(tripId: String?, retryKey: Boolean): EsignState {
        // Without a session the flow is refused as signed out.
        val tok = session ?: return esignRefused(tripId, "signed_out", "Sign in again to sign the contract.")

        val args = buildJsonObject { if (tripId != null) put("trip_id", tripId) }
        // The status is read first to see whether signing already finished.
        var call = api.tool("app_esign_state", args, tok)
        if (call.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return esignRefused(tripId, "signed_out", "Your session ended. Sign in again.")
        }

        val status = call.result.str("status")
        // A finished status shows the result without starting again.
        if (call.ok && status in ESIGN_DONE_STATUSES) {
            // Already finished: show the result instead of beginning again.
            return EsignState(
                tripId = tripId,
                stage = EsignStage.RESULT,
                status = status,
                resultTitle = esignResultTitle(status),
                line = call.result.str("tell_client"),
            )
        }

        // Begin asks for the signature details.
        call = api.tool("app_esign_begin", args, tok)
        if (call.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return esignRefused(tripId, "signed_out", "Your session ended. Sign in again.")
        }

        // The API wants an emailed code before it shows any document.
        if (!call.ok && isStepUpRequired(call)) {
            // A step-up demand is marked and the flow is refused with a step_up reason.
            _state.update { it.copy(stepUpRequired = true) }
            return esignRefused(
                tripId, "step_up",
                "For your security we email you a short code before showing your documents.",
            )
        }

        // Other failures refuse with offline or error wording.
        if (!call.ok) {
            val reason = if (call.offline) "offline" else "error"
            val line = if (call.offline)
                "No connection. Nothing was sent; try again when you are back online."
            else call.error().replaceFirstChar { it.uppercase() }
            return esignRefused(tripId, reason, line)
        }

        val r = call.result
        // Not available: when the device key is missing and this phone has one, it is re-enrolled
        // once.
        if (r.bool("available") != true) {
            // The API has no key for this device: enrol again, then re-ask once.
            if (r.str("reason") == "no_device_key" && retryKey && signingKey != null) {
                val made = enrolSigningKey()
                // retryKey false stops a second retry, so the recursion runs at most twice.
                if (made == SigningKeyStatus.REGISTERED) return loadEsign(tripId, retryKey = false)
                // Enrolment needs a screen lock.
                if (made == SigningKeyStatus.NO_SCREEN_LOCK) return esignRefused(
                    tripId, "no_screen_lock",
                    "To sign here, this phone needs a screen lock (a PIN, pattern, password or passcode). Set one in the phone's settings and open this again, or choose the paper copy.",
                )
            }
            // The server's reason or "unavailable" is logged and shown.
            val reason = r.str("reason") ?: "unavailable"
            docLog("esign refused in place reason=$reason")
            return esignRefused(tripId, reason, r.str("tell_client"))
        }
        // Each field is required; a missing one refuses the flow.
        val id = r.str("signature_id") ?: return esignRefused(tripId, "error", null)
        val keyId = r.str("key_id") ?: return esignRefused(tripId, "no_device_key", null)
        val sha = r.str("pdf_sha256") ?: return esignRefused(tripId, "error", null)
        // A missing page count is 0, which esignContinueFromRead treats as nothing to compare.
        val pages = (r["page_count"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
        val consent = r.str("consent_text") ?: return esignRefused(tripId, "error", null)
        val consentSha = r.str("consent_sha256") ?: return esignRefused(tripId, "error", null)

        // The consent the API sent must hash to the digest it sent next to the text, or refuse.
        val begin = EsignBegin(id, keyId, sha, pages, consent, consentSha)
        // The consent text is hashed here and must match the digest sent with it.
        val local = sha256Hex(consent.encodeToByteArray())
        if (local != begin.consentSha256) {
            return esignRefused(tripId, "changed", "Something did not match. Close this and open it again.")
        }

        // Fetch the agreement and check that its bytes hash to the pdf_sha256 begin returned.
        val source = DocumentSource.Server("agreement", tripId)
        // The agreement is fetched through the same path as the document viewer.
        val title = documentTitle("agreement")
        val doc = fetchDocument(source, title)
        // No PDF refuses with the document's reason or not_ready.
        val bytes = doc.pdf ?: return esignRefused(tripId, doc.reason ?: "not_ready", doc.line)
        // The PDF bytes must hash to the begin reply's digest.
        if (sha256Hex(bytes) != begin.pdfSha256) {
            docLog("esign pdf hash mismatch")
            return esignRefused(tripId, "changed", "The contract changed while it was opening. Close this and open it again.")
        }
        docLog("esign opened pages=${begin.pageCount} resumed=${r.bool("resumed") == true}")
        // The contract opens for reading with the exact bytes that were checked.
        return EsignState(
            tripId = tripId,
            stage = EsignStage.READ,
            begin = begin,
            pdf = bytes,
            specimen = doc.specimen,
        )
    }

    // A page of the open agreement is on screen. The end is reached only through esignReachedEnd
    // (the last page fully shown), not when the last page's top comes into view.
    fun esignPages(n: Int) = esignIs { s -> s.copy(pages = maxOf(s.pages, n)) }

    /**
     * Only the viewer's end signal unlocks Continue.
     */
    fun esignReachedEnd() = esignIs { it.copy(reachedEnd = true) }

    suspend fun esignContinueFromRead(): AppState {
        val e = _state.value.esign
        // Needs the READ stage, the end reached and no request in flight.
        if (e == null || e.stage != EsignStage.READ || !e.reachedEnd || e.busy) return _state.value
        val begin = e.begin ?: return _state.value
        // The page count shown differs from the one the contract was opened with
        if (e.pages > 0 && e.pages != begin.pageCount) {
            // A page count on screen that differs from the begin count refuses the flow as
            // changed.
            _state.update {
                it.copy(
                    esign = esignRefused(
                        e.tripId, "changed",
                        "The contract changed while it was opening. Close this and open it again.",
                    )
                )
            }
            return _state.value
        }
        // The server records the scroll-to-end event before the consent step.
        val ok = esignEvent(
            buildJsonObject {
                put("signature_id", begin.signatureId)
                put("event", "scrolled_to_end")
                put("page_count", begin.pageCount)
            }
        )
        // A failure keeps READ, with esignEvent's line.
        if (!ok) return _state.value
        esignIs { it.copy(stage = EsignStage.CONSENT) }
        return _state.value
    }

    /**
     * Records consent; an unticked box only shows a line.
     */
    suspend fun esignConsent(ticked: Boolean): AppState {
        val e = _state.value.esign
        if (e == null || e.stage != EsignStage.CONSENT || e.busy) return _state.value
        if (!ticked) {
            esignIs { it.copy(line = "Tick the box to confirm you agree before you continue.") }
            return _state.value
        }
        val begin = e.begin ?: return _state.value
        // The consent hash checked in loadEsign is sent back with the event.
        val ok = esignEvent(
            buildJsonObject {
                put("signature_id", begin.signatureId)
                put("event", "consented")
                put("consent_sha256", begin.consentSha256)
            }
        )
        // Success moves to SIGN with the name prompt.
        if (ok) esignIs { it.copy(stage = EsignStage.SIGN, consented = true, line = "Type your full name, exactly as on your agreement.") }
        return _state.value
    }

    /**
     * Moves to SIGN without sending an event or setting consented.
     */
    fun esignContinueFromConsent() =
        esignIs { it.copy(stage = EsignStage.SIGN, line = "Type your full name, exactly as on your agreement.") }

    /**
     * Sends one e-sign event with busy set; success needs recorded true.
     */
    private suspend fun esignEvent(args: JsonObject): Boolean {
        val s = session ?: return false
        esignIs { it.copy(busy = true) }
        val r = api.tool("app_esign_event", args, s)
        if (r.unauthorised) { signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again."); return false }
        if (r.ok && bool(r.result, "recorded") == true) { esignIs { it.copy(busy = false) }; return true }
        // Failure clears busy and shows the offline line or the save-again hint.
        esignIs { it.copy(busy = false, line = offlineNote(r, "Saving did not go through. Tap save to try again.")) }
        return false
    }

    // ---- e-sign: sign ----
    fun esignName(name: String) = esignIs { it.copy(name = name) }

    /**
     * Each stroke is added as a list of points and clears the line.
     */
    fun esignStroke(points: List<InkPoint>) = esignIs { it.copy(strokes = it.strokes + listOf(points), line = null) }

    fun esignClearInk() = esignIs { it.copy(strokes = emptyList()) }

    /**
     * Signs the contract on this device and sends it with the name and ink.
     */
    suspend fun esignSign(): AppState {
        val e = _state.value.esign ?: return _state.value
        // canSign gates the whole step.
        if (!e.canSign) return _state.value
        val begin = e.begin ?: return _state.value
        val sess = session ?: return _state.value
        // no device signing key: don't call the server without a signature it can't have
        val signing = signingKey
        // Without a device key the flow explains instead of calling the server.
        if (signing == null) {
            esignIs { it.copy(line = "Your contract is fully prepared. Signing in the app needs this device's digital signing key — available in this app on iPhone and Android (biometric). On a desktop, the app sends your passcode sheet by secure reply to sign.") }
            return _state.value
        }
        // A flow without a trip id stops here.
        val tripId = e.tripId ?: return _state.value
        // the platform signs the canonical payload (behind the OS prompt)
        val signedAtSec = payloadTime(clock())
        // The payload ties key, trip, PDF hash, consent hash and time together; a null payload
        // shows the paper route.
        val payload =
            SigningPayload.contract(
                keyId = begin.keyId,
                tripId = tripId,
                pdfSha256 = begin.pdfSha256,
                consentSha256 = begin.consentSha256,
                signedAt = signedAtSec,
            )
        if (payload == null) {
            esignIs {
                it.copy(
                    line =
                        "Couldn't prepare your signature just now — the paper route still works. " +
                            "Say \"sign the contract\" and we will walk you through it step by step."
                )
            }
            return _state.value
        }
        // busy is set before the OS prompt.
        esignIs { it.copy(busy = true, line = null) }
        // The platform's callbacks resume the coroutine with success or the failure reason.
        val der =
            suspendCancellableCoroutine<Result<ByteArray>> { cont ->
                signing.sign(
                    payload,
                    "Confirm it's you to sign the contract",
                    { cont.resume(Result.success(it)) },
                    { reason -> cont.resume(Result.failure(RuntimeException(reason))) },
                )
            }.getOrElse { err ->
                val why = err.message.orEmpty()
                // Only cancelled or error is logged, never the reason text.
                docLog("esign os prompt ended=" + if (why == "cancelled") "cancelled" else "error")
                // "no_key" clears the key status.
                if (why == "no_key") {
                    // the device key is gone — mark it as not connected
                    _state.update { st -> st.copy(signingKey = SigningKeyStatus.NONE, signingKeyId = null) }
                }
                // The reason picks a line; unknown reasons get the cancelled wording.
                esignIs {
                    it.copy(
                        busy = false,
                        line =
                        when (why) {
                            "cancelled" -> "No signature was made. Sign in the app, or say \"sign the contract\" and we will walk you through the paper route."
                            "lockout" -> "Too many attempts — locked for now. Your phone's passcode will open the prompt again; if it doesn't, connect your device again in the app (this doesn't touch your signing key)."
                            "not_enrolled" -> "This phone isn't set up to confirm it's you — set up fingerprint, face or a screen lock in your phone's security settings, then try again."
                            "agent_changed" -> "This phone's security changed since you connected — new fingerprints or a fresh device trust a new signing key, an old one doesn't. Connect your device again in the app, then sign."
                            "no_key" -> "Your signing key for this device is gone — connect your device again in the app to generate a fresh one. The paper route still works meanwhile."
                            else -> "No signature was made. Sign in the app, or say \"sign the contract\" and we will walk you through the paper route."
                        },
                    )
                }
                return _state.value
            }
        val r =
            api.tool(
                "app_esign_sign",
                buildJsonObject {
                    put("trip_id", tripId)
                    put("signature_id", begin.signatureId)
                    put("key_id", begin.keyId)
                    put("signed_at", signedAtSec)
                    put("signer_name", e.name.trim())
                    // The ink strokes go out as a base64 PNG.
                    put("signature_png", Base64.encode(signaturePng(e.strokes)))
                    put("device_signature", Base64.encode(der))
                },
                sess,
            )
        // An unauthorised reply signs out.
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        val res = r.result
        // Success needs signed_in_app true.
        if (!r.ok || bool(res, "signed_in_app") != true) {
            val reason = str(res, "reason")
            // Paper-route reasons refuse the flow; others keep it open with a line.
            if (r.ok && reason in ESIGN_PAPER_REASONS) {
                // the server refused for a paper-route reason — show the refusal instead of the signing screen
                docLog("esign sign refused reason=$reason")
                _state.update { st -> st.copy(esign = esignRefused(tripId, reason ?: "unavailable", str(res, "tell_client"))) }
            } else {
                esignIs {
                    it.copy(
                        busy = false,
                        line = str(res, "error") ?: "Couldn't place that signature just now. Please try again in a minute — or say \"sign the contract\" and we will walk you through the paper route.",
                    )
                }
            }
            return _state.value
        }
        // The log carries the state and flag, not names or bytes.
        docLog("esign sent state=" + str(res, "state") + " may_say_signed=" + bool(res, "may_say_signed"))
        // Success shows the result with the server's state and line.
        esignIs { it.copy(busy = false, stage = EsignStage.RESULT, status = str(res, "state"), resultTitle = esignResultTitle(str(res, "state")), line = str(res, "tell_client")) }
        // The refresh and wallet reload run in the background.
        refreshAsync()
        reviewMoment("agreement_signed")
        return _state.value
    }

    /**
     * Closes the flow without refreshing and asks for a code with the esign reason.
     */
    suspend fun esignStepUp(): AppState {
        closeEsign(false); return openStepUp("esign")
    }

    /**
     * Closes without refreshing and picks the paper route.
     */
    suspend fun esignPaper(): AppState {
        closeEsign(false); return choosePaper()
    }

    /**
     * Closes the flow; with a session and an open flow, a background refresh follows.
     */
    fun closeEsign(refresh: Boolean = true) {
        // Bumped so a loadEsign still running is discarded.
        esignRun++                              // a run that lands later is stale and has nowhere to paint
        val had = _state.value.esign != null
        _state.update { it.copy(esign = null) }
        // only repaint when an e-sign screen was actually open and there is a session
        if (refresh && had && session != null) refreshAsync()
    }

    /**
     * The given trip, else the home trip.
     */
    suspend fun openDocument(kind: String, tripId: String? = null): AppState =
        showDocument(DocumentSource.Server(kind, tripId ?: _state.value.homeTrip?.id))

    fun openDocumentAsync(kind: String) {
        scope.launch { openDocument(kind) }
    }

    // Open a document. Local documents are shown from the bytes they carry; server documents
    // show a loading viewer until the server has sent them.
    suspend fun showDocument(source: DocumentSource): AppState {
        // Each call bumps the run, so a newer open or a close makes this one stale.
        val run = ++documentRun
        // Local bytes show at once; bytes that fail the PDF check show an error.
        if (source is DocumentSource.Local) {
            // The reader only ever sees bytes that look like a PDF.
            val looks = looksLikePdf(source.pdf)
            _state.update {
                it.copy(
                    document = DocumentViewerState(
                        source = source,
                        title = source.title,
                        stage = if (looks) DocStage.READY else DocStage.ERROR,
                        pdf = if (looks) source.pdf else null,
                        filename = source.filename,
                        line = if (looks) null else "This file is not a PDF.",
                    )
                )
            }
            return _state.value
        }
        // Any other source is a server document.
        val server = source as DocumentSource.Server
        val title = documentTitle(server.kind)
        // The viewer opens in LOADING with the kind's title.
        _state.update {
            it.copy(
                document = DocumentViewerState(
                    source = server,
                    title = title,
                    stage = DocStage.LOADING,
                ),
            )
        }
        val next = fetchDocument(server, title)
        // If the traveller has moved to something else in the meantime, this reply belongs to
        // nothing on screen and must not put a viewer up for a document they did not ask for.
        if (run == documentRun && _state.value.document?.source == server) {
            _state.update { it.copy(document = next) }
        }
        return _state.value
    }

    /**
     * Fetches a server document and returns the viewer state to show; it does not apply it.
     */
    private suspend fun fetchDocument(source: DocumentSource.Server, title: String): DocumentViewerState {
        val s = session
            ?: return DocumentViewerState(
                source = source,
                title = title,
                stage = DocStage.ERROR,
                line = "Sign in again to see your documents.",
            )
        // trip_id is sent only when the source has one.
        val r = api.tool("get_document_pdf", buildJsonObject {
            source.tripId?.let { put("trip_id", it) }
            put("kind", source.kind)
        }, s)
        // An unauthorised reply signs out and shows an error.
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return DocumentViewerState(source, title, DocStage.ERROR, line = "Your session ended. Sign in again.")
        }
        if (!r.ok && isStepUpRequired(r)) {
            // A code sent by email has to be confirmed before the document is shown.
            _state.update {
                it.copy(
                    stepUpRequired = true,
                )
            }
            return DocumentViewerState(
                source = source,
                title = title,
                stage = DocStage.STEP_UP,
                line = "For your security we email you a short code before showing your documents.",
                reason = "step_up",
            )
        }
        // Other failures show offline or error wording.
        if (!r.ok) {
            val offline = r.offline
            return DocumentViewerState(
                source = source,
                title = title,
                stage = DocStage.ERROR,
                line = when {
                    offline -> "No connection. Your document will open when you are back online."
                    else -> r.error().replaceFirstChar { ch -> ch.uppercase() }
                },
                reason = if (offline) "offline" else "error",
            )
        }
        // available true decodes the PDF; anything else is a refusal.
        return when (r.result.bool("available")) {
            true -> {
                // Bad base64 becomes null.
                val pdf = r.result.str("content_base64")?.let { b64 ->
                    runCatching { Base64.decode(b64) }.getOrNull()
                }
                // Missing or non-PDF bytes show bad_file.
                if (pdf == null || !looksLikePdf(pdf)) {
                    DocumentViewerState(
                        source = source,
                        title = title,
                        stage = DocStage.ERROR,
                        line = "The document did not arrive in one piece. Try again.",
                        reason = "bad_file",
                    )
                } else {
                    // An opened agreement is remembered for its trip.
                    if (source.kind == "agreement") {
                        // Remember that this trip's agreement has been opened.
                        source.tripId?.let { t -> _state.update { it.copy(agreementRead = it.agreementRead + t) } }
                    }
                    // The log records kind, size and specimen flag, not content.
                    docLog("document opened in-app kind=${source.kind} bytes=${pdf.size} specimen=${r.result.bool("specimen") == true}")
                    // The server's title and filename win; the filename defaults from the kind.
                    DocumentViewerState(
                        source = source,
                        title = r.result.str("title") ?: title,
                        stage = DocStage.READY,
                        pdf = pdf,
                        filename = r.result.str("filename") ?: "Rentafen-${source.kind}.pdf",
                        specimen = r.result.bool("specimen") == true,
                    )
                }
            }
            // tell_client is the wording to show when the document cannot be opened here.
            else -> {
                // A refusal shows tell_client, or a default line.
                val line = r.result.str("tell_client") ?: "We will send it to you directly once it is ready."
                docLog("document refused in place kind=${source.kind} reason=${r.result.str("reason") ?: "not_ready"}")
                DocumentViewerState(
                    source = source,
                    title = r.result.str("title") ?: title,
                    stage = DocStage.REFUSED,
                    line = line,
                    reason = r.result.str("reason") ?: "not_ready",
                )
            }
        }
    }

    /**
     * Shows a link error in the viewer, using a local source with no bytes.
     */
    fun linkFailed() {
        _state.update {
            it.copy(
                document = DocumentViewerState(
                    source = DocumentSource.Local("Link", "", ByteArray(0)),
                    title = "Link",
                    stage = DocStage.ERROR,
                    line = "No app on this ${deviceWord(platform)} can open that link.",
                    reason = "link",
                )
            )
        }
    }

    /** Reload the document currently shown in the viewer from its source. */
    suspend fun retryDocument(): AppState? {
        // Reloads the source on screen; with none, returns the state unchanged.
        val kind = _state.value.document?.source
        return if (kind != null) showDocument(kind) ?: _state.value else _state.value
    }

    /** Close the in-app document viewer. Refreshes after an agreement document
     *  when a session is present. */
    fun closeDocument() {
        // Bumped so a fetch in flight is discarded.
        documentRun++
        val wasAgreement = _state.value.document?.kind == "agreement"
        // The viewer closes before the refresh.
        _state.update { it.copy(document = null) }
        // Closing an agreement refreshes in the background.
        if (wasAgreement && session != null) refreshAsync()
    }

    /** Record the loaded page count. */
    fun documentPages(n: Int) =
        _state.update { st -> st.document?.let { d -> st.copy(document = d.copy(pages = n)) } ?: st }

    /** Set the document action busy flag. */
    fun documentBusy(busy: Boolean) =
        _state.update { st -> st.document?.let { d -> st.copy(document = d.copy(busy = busy)) } ?: st }

    /** Record and log the outcome of a document action. */
    fun documentOutcome(o: DocOutcome) {
        // Logged with its code and ok flag, then stored on the viewer.
        docLog("document action outcome=${o.code} ok=${o.ok}")
        _state.update { st -> st.document?.let { d -> st.copy(document = d.copy(lastOutcome = o)) } ?: st }
    }

    /** Close the viewer and open the step-up gate for the current document kind. */
    suspend fun documentStepUp(): AppState? {
        // The viewer closes and a code is requested for "document:<kind>".
        val kind = _state.value.document?.kind ?: return _state.value
        _state.update { it.copy(document = null) }
        return openStepUp("document:$kind")
    }

    /**
     * Ask the server for a one-time web handoff URL for [url], falling back to
     * [url] itself when there is no session or the call fails.
     */
    suspend fun webLink(url: String): String {
        // Without a session the URL is returned unchanged.
        val sess = session ?: return url
        val r = api.tool("app_web_handoff", buildJsonObject { put("url", url) }, sess)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return url
        }
        // A failed call or a missing url falls back to the given URL.
        return if (r.ok) r.result.str("url") ?: url else url
    }

    /** Step-up gate: stash the pending action, then request a code. */
    suspend fun openStepUp(kind: String?): AppState {
        // Opens the code sheet with the pending action, then asks for a code.
        _state.update {
            it.copy(stepUpOpen = true, stepUpPending = kind, stepUpNotice = null, stepUpError = false)
        }
        return requestStepUpCode()
    }

    /** `app_step_up_request`: ask the server to send a fresh step-up code. */
    suspend fun requestStepUpCode(): AppState {
        // Asks for a code; busy while waiting.
        val sess = session ?: return _state.value
        _state.update { it.copy(stepUpBusy = true, stepUpNotice = null, stepUpError = false) }
        val r = api.tool("app_step_up_request", JsonObject(emptyMap()), sess)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // Success names where it went, or "your booking email"; failure uses codeErrorMessage.
        _state.update {
            val sent = if (r.ok) {
                "Code sent to ${r.result.str("sent_to") ?: "your booking email"}. It works for 15 minutes."
            } else codeErrorMessage(r)
            it.copy(stepUpBusy = false, stepUpNotice = sent, stepUpError = !r.ok)
        }
        return _state.value
    }

    /**
     * Confirm a step-up challenge with `app_step_up_verify`. On success the
     * step-up state is cleared and the action that was waiting on it is run.
     * Errors are published to the state; the return value is always null.
     */
    suspend fun verifyStepUp(code: String): String? {
        // Verifies the step-up code and runs the pending action.
        val s = session ?: return null
        // cleanCode keeps six digits; fewer refuses locally.
        val trimmed = cleanCode(code)
        if (trimmed.length != 6) {
            _state.update { it.copy(stepUpNotice = "Enter the six digits from the email.", stepUpError = true) }
            return null
        }
        // Mark loading and clear any earlier error.
        _state.update { it.copy(stepUpBusy = true, stepUpNotice = null, stepUpError = false) }

        val r = api.tool(
            "app_step_up_verify",
            buildJsonObject { put("code", trimmed) },
            s
        )

        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return null
        }

        // A failure keeps the sheet open with the reason.
        if (!r.ok) {
            // Keep the sheet open and show the error.
            _state.update {
                it.copy(
                    stepUpBusy = false,
                    stepUpNotice = codeErrorMessage(r),
                    stepUpError = true
                )
            }
            return null
        }

        // Success — close the sheet, clear the step-up state and run the
        // action that was waiting on it.
        val pending = _state.value.stepUpPending

        // Success closes the sheet and clears step-up.
        _state.update {
            it.copy(
                stepUpNotice = null,
                stepUpOpen = false,
                stepUpPending = null,
                stepUpRequired = false,
                stepUpBusy = false,
                stepUpError = false
            )
        }

        when {
            // The saved address is sent again.
            pending == "email_change" -> {
                val email = pendingEmailChange
                if (email != null) requestEmailChange(email)
            }
            // deleteAccount runs again, now without the step-up block.
            pending == "delete_account" -> {
                deleteAccount()
            }
            // The kind after the prefix reopens.
            pending?.startsWith("document:") == true -> {
                val slug = pending.removePrefix("document:")
                openDocument(slug)
            }
            // The flow reopens for the home trip.
            pending == "esign" -> {
                openEsign()
            }
        }
        return null
    }

    /**
     * Closing clears the pending action and busy flag but keeps the notice.
     */
    fun closeStepUp() {
        _state.update { it.copy(stepUpOpen = false, stepUpPending = null, stepUpBusy = false) }
    }

    /**
     * Uploads a passport photo or PDF for a traveller on the home trip.
     */
    @OptIn(ExperimentalEncodingApi::class)
    suspend fun uploadPassport(image: ByteArray, travellerIndex: Int = 0): AppState {
        val s = session ?: return _state.value
        // passportFileType reads the type from the bytes.
        val type = passportFileType(image)
        // Reject unusable files locally before anything is sent.
        val refusal = when {
            // Files under 20 KiB or over 10 MiB are refused before sending.
            type == null -> "That file cannot be used. Take a photo of the passport photo page, or use a PDF."
            image.size < 20480 -> "That photo is too small to read. Try again closer, in good light."
            image.size > 10485760 -> "That file is over 10 MB. Try a photo instead."
            else -> null
        }
        if (refusal != null) {
            _state.update { it.copy(walletNotice = refusal) }
            return _state.value
        }
        // Without a home trip the upload is refused.
        val trip = _state.value.homeTrip?.id ?: run {
            _state.update { it.copy(walletNotice = "Passports are added for a trip. Once you have one, scan it here.") }
            return _state.value
        }
        // The traveller index is kept so the wallet can show which row is uploading.
        _state.update { it.copy(passportUploading = true, walletNotice = null, uploadingIndex = travellerIndex) }
        val args = buildJsonObject {
            put("trip_id", trip)
            // Index 0, the lead, is sent without traveller_index.
            if (travellerIndex > 0) put("traveller_index", travellerIndex)
            put("content_base64", Base64.encode(image))
        }
        val r = api.tool("upload_passport", args, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // An ok reply shows tell_client or "Stored safely."
        _state.update {
            it.copy(
                offline = r.offline,
                passportUploading = false,
                walletNotice = if (r.ok) {
                    str(r.result, "tell_client") ?: "Stored safely."
                } else if (r.offline) {
                    "No connection. Nothing was sent; try again when you are back online."
                } else {
                    r.error().replaceFirstChar { c -> c.uppercase() }
                },
            )
        }
        // Set for scanUse, which reads it right after.
        lastPassportUploadOk = r.ok
        if (!r.ok) return _state.value
        // Success reloads the wallet and refreshes, then reports the moment.
        loadWallet()
        refresh()
        reviewMoment("passport_added")
        return _state.value
    }

    fun uploadPassportAsync(image: ByteArray) {
        scope.launch { uploadPassport(image) }
    }

    /**
     * Fetches the signing link; a returned link marks the agreement as read.
     */
    suspend fun signingLink(): String? {
        val s = session ?: return null
        val trip = _state.value.homeTrip?.id
        val r = api.tool(
            "get_signing_link",
            buildJsonObject { trip?.let { put("trip_id", it) } },
            s,
        )
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return null
        }
        val link = if (r.ok) str(r.result, "link") else null
        _state.update { st ->
            st.copy(
                walletNotice = if (link != null) {
                    null
                } else if (r.ok) {
                    str(r.result, "tell_client") ?: "We will send the agreement to you directly once it is ready."
                } else {
                    r.error()
                },
                // Opening the signing link counts as having read the agreement for this trip.
                agreementRead = if (link != null && trip != null) st.agreementRead + trip else st.agreementRead,
            )
        }
        return link
    }

    /**
     * Opens an empty signed-copy panel and clears the wallet notice.
     */
    suspend fun openSignedCopy(): AppState {
        _state.update { it.copy(walletNotice = null, signedCopy = SignedCopyState()) }
        return _state.value
    }

    fun openSignedCopyAsync() {
        scope.launch { openSignedCopy() }
    }

    /**
     * Refreshes and then reloads the wallet, on the scope.
     */
    fun refreshAsync() {
        scope.launch {
            refresh()
            loadWallet()
        }
    }

    fun closeSignedCopy() {
        _state.update { it.copy(signedCopy = null) }
    }

    // --- Your signed copy ---------------------------------------------------

    fun scanSignedPage(camera: CameraAccess = CameraAccess.GRANTED) =
        openScan(ScanKind.DOCUMENT, camera)

    // Adds a PDF or a photo of one page to the open signed copy. The file's type is
    // read from its bytes; a file that cannot be taken leaves a message on the copy.

    fun addSignedCopyFile(bytes: ByteArray) = _state.update {
        // With no panel open the update returns the state unchanged.
        val sc = it.signedCopy ?: return@update it
        val kind = passportFileType(bytes)
        // Rules in order: unknown type; photo under 20 KiB; a photo after a PDF; a 13th photo;
        // photos together over 10 MiB; a PDF over 10 MiB.
        val refusal: String? = when {
            kind == null -> "Only a PDF, or a photo of each page, can be added."
            kind != "pdf" && bytes.size < 20_480 ->
                "That photo is too small to read. Take it again, closer, in good light."
            kind != "pdf" && sc.pdf != null ->
                "You have added the signed PDF already. Send it, or close and start again with photos."
            kind != "pdf" && sc.pages.size >= 12 ->
                "That is as many pages as we can take here. Email the rest to us."
            kind != "pdf" && sc.pages.sumOf { p -> p.size } + (sc.pdf?.size ?: 0) + bytes.size > 10_485_760 ->
                "Those photos are too large to send here. Please email the signed copy to us."
            kind == "pdf" && bytes.size > 10_485_760 ->
                "That PDF is over 10 MB. Please email it to us instead."
            else -> null
        }
        when {
            // A refusal keeps the files and shows the reason.
            refusal != null -> it.copy(signedCopy = sc.copy(notice = refusal, error = true))
            // A PDF replaces any photos.
            kind == "pdf" -> it.copy(
                signedCopy = sc.copy(pdf = bytes, pages = emptyList(), notice = null, error = false),
            )
            else -> it.copy(
                signedCopy = sc.copy(pages = sc.pages + bytes, notice = null, error = false),
            )
        }
    }

    /** Uploads the signed copy (the PDF if there is one, otherwise the page photos)
     *  for the home trip, then reports the outcome on the signed-copy panel. */
    @OptIn(ExperimentalEncodingApi::class)
    suspend fun sendSignedCopy(): AppState {
        // Sends the signed copy: the PDF if there is one, else the photos.
        val s = session ?: return _state.value
        val sc = _state.value.signedCopy ?: return _state.value
        val trip = _state.value.homeTrip?.id ?: return _state.value
        val files = sc.pdf?.let { listOf(it) } ?: sc.pages
        // With nothing added, the panel asks for pages.
        if (files.isEmpty()) {
            _state.update { st ->
                st.copy(
                    signedCopy = sc.copy(
                        notice = "Add a photo of each page, or the signed PDF.",
                        error = true,
                    )
                )
            }
            return _state.value
        }
        // sending is set and the notice cleared.
        _state.update { st ->
            st.copy(signedCopy = sc.copy(sending = true, notice = null, error = false))
        }
        val args = buildJsonObject {
            put("trip_id", trip)
            put("files", buildJsonArray {
                files.forEach { f ->
                    add(buildJsonObject {
                        // Each file goes out base64-encoded in the files array.
                        put("content_base64", Base64.Default.encode(f))
                    })
                }
            })
        }
        val r = api.tool("upload_signed_copy", args, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // Success needs received true; a needs_rescan state asks for new scans.
        val received = r.ok && bool(r.result, "received") == true
        val rescan = r.ok && str(r.result, "state") == "needs_rescan"
        val line = if (r.ok) str(r.result, "tell_client")
        else if (r.offline) "No connection. Nothing was sent; try again when you are back online."
        else r.error()
        // Success closes the panel; a rescan empties the files with a line; a failure keeps the
        // files.
        _state.update { st ->
            if (received) {
                // Accepted: close the signed-copy panel and show the server's line.
                st.copy(offline = false, walletNotice = line, signedCopy = null)
            } else if (rescan) {
                // The server wants the pages scanned again: start over with no files.
                st.copy(
                    offline = false,
                    signedCopy = st.signedCopy?.copy(
                        emptyList(),
                        null,
                        false,
                        line ?: "Please scan the signed copy again.",
                        true,
                        true,
                    ),
                )
            } else {
                st.copy(
                    offline = r.offline,
                    signedCopy = st.signedCopy?.copy(
                        sending = false,
                        notice = line ?: "That did not go through. Try again.",
                        error = true,
                    ),
                )
            }
        }
        // Success refreshes and reloads the wallet.
        if (received) {
            refresh()
            loadWallet()
        }
        return _state.value
    }

    fun sendSignedCopyAsync() {
        scope.launch { sendSignedCopy() }
    }

    /** Adds scanned pages one by one, stopping at the first page that is rejected. */
    fun addScannedPages(pages: List<ByteArray>) {
        // An empty list does nothing.
        if (pages.isEmpty()) return
        // The notice, error and rescan flag clear before adding.
        _state.update { st ->
            st.signedCopy?.let {
                st.copy(signedCopy = it.copy(notice = null, error = false, rescan = false))
            } ?: st
        }
        for (p in pages) {
            addSignedCopyFile(p)
            // The first refused page stops the loop; later pages are not added.
            if (_state.value.signedCopy?.error == true) return
        }
    }

    /**
     * Shows a message as an error; with no panel, nothing changes.
     */
    fun signedCopyNotice(msg: String) {
        _state.update { st ->
            st.signedCopy?.let {
                st.copy(signedCopy = it.copy(notice = msg, error = true))
            } ?: st
        }
    }

    /**
     * Previews the copy as a PDF, built from the photos when there is no PDF.
     */
    suspend fun previewSignedCopy(): AppState {
        val sc = _state.value.signedCopy ?: return _state.value
        val pdf = sc.pdf ?: pdfFromJpegs(sc.pages)
        // Photos that cannot form a PDF show a notice; sending still works.
        if (pdf == null) {
            signedCopyNotice("These photos cannot be previewed here. You can still send them.")
            return _state.value
        }
        // The preview opens as a local document.
        return showDocument(DocumentSource.Local("Your signed copy", "signed-copy.pdf", pdf))
    }

    /** Sets the wallet notice, or null to hide it. */
    fun walletNotice(msg: String?) { _state.update { it.copy(walletNotice = msg) } }

    /**
     * Transcribe a recording:
     *  [TranscribeResult.Text] — the trimmed transcript.
     *  [TranscribeResult.Empty] — the transcript was missing or blank.
     *  [TranscribeResult.Failed] — the request did not return a 2xx status.
     */
    suspend fun transcribe(wav: ByteArray, filename: String = "recording.wav", mime: String = "audio/wav"): TranscribeResult {
        // A null reply is (0, null), so it counts as Failed.
        val (status, text) = api.transcribe(wav, filename, mime) ?: (0 to null)
        return when {
            status !in 200..299 -> TranscribeResult.Failed
            text.isNullOrBlank() -> TranscribeResult.Empty
            else -> TranscribeResult.Text(text.trim())
        }
    }

    fun setTripFilter(f: TripFilter) {
        // The same filter does not update the state.
        if (_state.value.tripFilter != f) _state.update { it.copy(tripFilter = f) }
    }

    /**
     * tripsUnder filters the trips for today's date.
     */
    @Suppress("UNUSED") fun tripsShown(st: AppState = _state.value): List<TripView> = tripsUnder(st.tripFilter, st.trips, st.journeys, today())

    fun setLayout(l: WideLayout) {
        // The same layout does nothing.
        if (_state.value.layout == l) return
        _state.update { it.copy(layout = l) }
        // The three-column layout loads messages when the thread shows.
        if (l == WideLayout.THREE && threadShown()) scope.launch { loadMessages() }
    }

    /**
     * Polling runs only in HOME with trips.
     */
    fun optionsPollable(st: AppState): Boolean {
        if (st.phase != Phase.HOME || st.noTrip) return false
        if (st.trips.isEmpty()) return false
        // With more than one trip, any stage polls.
        if (st.trips.size > 1) return true
        // A single trip polls only from searching through signed.
        val lo = JOURNEY_STAGES.indexOf("searching"); val hi = JOURNEY_STAGES.indexOf("signed")
        return (st.homeJourney?.index ?: -1) in lo..hi
    }

    /**
     * Opening loads messages only when the sheet was closed and the thread shows.
     */
    fun openAgent() { val was = _state.value.sheetOpen
        _state.update { it.copy(sheetOpen = true) }
        if (!was && threadShown()) scope.launch { loadMessages() } }

    // Closing the agent also ends an armed ask-the-operator (nothing else clears it).
    fun closeAgent() { _state.update { it.copy(sheetOpen = false, askOperator = null) } }

    @Suppress("UNUSED") fun threadShown(st: AppState = _state.value): Boolean = threadShownIn(st)

    @Suppress("UNUSED") fun threadTrip(st: AppState = _state.value): String? = threadTripOf(st)

    /**
     * New-trip mode gets its own line; without a home trip a general one.
     */
    @Suppress("UNUSED") fun contextLine(st: AppState = _state.value): String {
        if (st.noTrip || st.screen == "new_trip") return "Talking about a new trip"
        val t = st.homeTrip ?: return "Talking about your trips"
        // A departure date that parses adds its short form.
        val d = Day.parse(t.departureDate)?.let { ", ${it.short}" } ?: ""
        return "Talking about ${t.place}$d"
    }

    // ── conversation ─────────────────────────────────────────────────────────

    /** One conversation turn. A blank `msg` is ignored, and so is a chip tapped while `thinking`. */
    suspend fun send(text: String, viaChip: String? = null): AppState {
        // Without a session nothing is sent.
        val s = session ?: return _state.value

        // Blank messages are ignored.
        val msg = text.trim()
        if (msg.isEmpty()) return _state.value

        // Typed messages are capped at 4,000 characters; chip sends are not.
        if (viaChip == null && msg.length > 4_000) {
            _state.update {
                it.copy(
                    lastError = "That is too long for one message " +
                        "(4,000 characters at most).",
                )
            }
            return _state.value
        }

        // ── deterministic chip commands (no model) ───────────────────────────
        if (viaChip?.startsWith("choose_option:") == true) {
            // A choose chip opens that option's sheet, not a turn.
            return chooseOption(viaChip.substringAfter(':'))
        }
        // "compare_options:o1,o2" compares those ids; the bare chip compares all.
        if (viaChip == "compare_options" || viaChip?.startsWith("compare_options:") == true) {
            val ids = viaChip.substringAfter(':', "")
                .split(',').filter { it.isNotBlank() }
            return openCompare(ids)
        }
        // Back to the trips tab, on the trip's options pane.
        if (viaChip == "view_options") {
            // The view-options chip returns to Trips and reveals the options.
            _state.update {
                it.copy(
                    tab = Tab.TRIPS, sheetOpen = false,
                    revealOptions = true, compareBusy = false,
                )
            }
            selectPane(TripPane.OPTIONS)
            return _state.value
        }

        // Drop chip sends while a turn is in flight.
        if (viaChip != null && _state.value.thinking) return _state.value

        // Typed messages wait for the turn lock; chips give up if it is taken.
        if (viaChip == null) turnLock.lock()
        else if (!turnLock.tryLock()) return _state.value

        // New-trip mode sends no trip and no thread.
        val newTripTurn = _state.value.screen == "new_trip"

        // Trip ids before the turn let the new trip be found after.
        val tripsBefore = _state.value.trips.map { it.id }.toSet()
        val turnTripId = if (newTripTurn) null else threadTrip()
        // finally releases the lock whatever happens in the turn.
        try {
            // The thread loads first when it has not yet.
            if (turnTripId != null && _state.value.messages == null) loadMessages()

            val st = _state.value

            // What is on screen. Nothing for a new-trip turn (there is no trip yet).
            val viewedTripId = if (newTripTurn) null else st.homeTrip?.id
            // The option focus goes only on typed turns with a trip.
            val focus = if (viewedTripId != null && viaChip == null)
                st.askOperator else null
            // The viewing object tells the server the screen, trip, step, chip and focus.
            val viewing = buildJsonObject {
                put("kind", "screen")
                put("screen", st.screen)
                if (viewedTripId != null) put("trip_id", viewedTripId)
                // Which phase of the journey is showing.
                if (viewedTripId != null)
                    st.timeline?.currentKey?.let { put("status_step", it) }
                if (viaChip != null) put("chip", viaChip)
                if (focus != null) {
                    put("focus", "option")
                    put("option_id", focus.optionId)
                    put("option_label", focus.label)
                }
            }

            // The request carries the message and the open conversation.
            val req = buildJsonObject {
                put("message", msg)
                put("surface", "app")
                put("locale", "en-GB")
                st.conversationId?.let { put("conversation_id", it) }
                // Anchor the reply to the trip the user is looking at.
                viewedTripId?.let { put("trip_id", it) }
                put("viewing", viewing)
            }

            // Show the user's message and a streaming reply; on a trip thread,
            // remember once which messages were already there.
            _state.update { st ->
                st.copy(
                    sheetOpen = true,
                    agent = st.agent + AgentItem.User(msg) +
                        AgentItem.Reply("", emptyList(), live = true),
                    thinking = true,
                    lastError = null,
                    threadCut = st.threadCut ?: if (turnTripId != null)
                        st.messages?.let { m ->
                            threadWithQuestions(m, st.operatorQuestions) { it }.map { r -> r.id }.toSet()
                        } else null,
                )
            }

            // Each streamed event is applied in turn.
            api.turn(req, s).collect { onEvent(it) }

            // settleLast ends the reply, and an empty one becomes a retry hint.
            _state.update { it.copy(agent = it.agent.settleLast(), thinking = false) }
        } finally {
            // The lock is released before the follow-ups below.
            turnLock.unlock()
        }
        // Reload the operator questions while an ask is open.
        if (!newTripTurn && _state.value.askOperator != null)
            // An ask-the-operator reloads its questions.
            loadOperatorQuestions()
        // A new-trip turn reloads home and opens the trip this reply created,
        // keeping the conversation that made it across selectTrip.
        if (!_state.value.noTrip || !_state.value.signedIn) {
            // Only a signed-in new-trip turn goes on.
            if (!(newTripTurn && _state.value.signedIn)) return _state.value
            // The refresh may bring the trip the turn created.
            refresh()
            // The trip is one that was not there before; without one, stop.
            val created = _state.value.trips.firstOrNull { it.id !in tripsBefore }
                ?: return _state.value  // no trip on this reply
            beforeNewTrip = null
            // selectTrip clears the agent, so the chat and conversation are put back after.
            val chatWhileNew = _state.value.agent
            val convo = _state.value.conversationId
            selectTrip(created.id)
            _state.update { it.copy(agent = chatWhileNew, conversationId = convo, threadCut = emptySet()) }
            return _state.value
        }
        // A signed-in account with no trip reloads home; once a trip shows,
        // the thread is no longer cut.
        refresh()
        // Once a trip shows, the thread cut clears.
        if (!_state.value.noTrip) {
            _state.update { it.copy(threadCut = emptySet()) }
        }
        return _state.value
    }

    /** Applies one SSE event to the reply being streamed and to the app state; other event names are ignored. */
    private fun onEvent(e: SseEvent) {
        // Applies one streamed event to the last reply and the state.
        when (e.name) {
            "turn.start" -> {
                _state.update { st ->
                    st.copy(
                        conversationId = str(e.data, "conversation_id") ?: st.conversationId,
                    )
                }
            }
            "typing" -> {
                _state.update { it.copy(thinking = true) }
            }
            "token" -> {
                // A token without text is dropped.
                val text = str(e.data, "text") ?: return
                mutateReply { it.copy(text = it.text + text) }
            }
            "done" -> {
                val turnId = str(e.data, "turn_id")
                // Done ends the reply and keeps the turn id for rating.
                mutateReply { r -> r.copy(live = false, turnId = turnId ?: r.turnId) }
                _state.update { st ->
                    st.copy(
                        thinking = false,
                        rating = turnId?.let { id -> TurnRating(turnId = id) },
                    )
                }
                // An estimate card reports the moment.
                val lastReply = _state.value.agent.lastOrNull { it is AgentItem.Reply } as? AgentItem.Reply
                val hasEstimate = lastReply?.cards?.any { it.kind == "estimate" } == true
                if (hasEstimate) reviewMoment("estimate_received")
                if (bool(e.data, "standing_alert_saved") == true) reviewMoment("empty_leg_alert_set")
            }
            "error" -> {
                val status = str(e.data, "status")
                // A 401 error signs out.
                if (status == "401") {
                    signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
                    return
                }
                // Other errors end the reply as failed.
                mutateReply { r -> r.copy(live = false, error = true) }
                _state.update { it.copy(thinking = false) }
            }
            "handover" -> {
                // A handover is marked on the reply.
                mutateReply { r -> r.copy(handover = true) }
            }
            "retract" -> {
                // A retract replaces the reply's text.
                mutateReply { r -> r.copy(text = str(e.data, "text") ?: r.text) }
            }
            else -> {
                // `card.<kind>`
                if (e.name.startsWith("card.")) {
                    // Card events add a card; the kind from the data wins.
                    val kind = str(e.data, "kind") ?: e.name.removePrefix("card.")
                    val card = obj(e.data, "card") ?: e.data
                    mutateReply { r -> r.copy(cards = r.cards + Card(kind = kind, data = card)) }
                }
            }
        }
    }

    /** Shows [note] on the current rating and clears it again after a short while. */
    private fun flashRating(note: RatingNote) {
        // Shows the note for 2.5 seconds.
        _state.update { st -> st.copy(rating = st.rating?.copy(note = note)) }
        // The old timer is cancelled first.
        ratingNoteJob?.cancel()
        ratingNoteJob = scope.launch {
            delay(2_500)
            // Clears only if the same note is still shown.
            _state.update { st ->
                if (st.rating?.note == note) st.copy(rating = st.rating?.copy(note = null)) else st
            }
        }
    }

    /**
     * Rates the reply with stars; a save in flight or stars outside 1..5 do nothing.
     */
    suspend fun rateReply(stars: Int): AppState {
        val s = session ?: return _state.value
        val cur = _state.value.rating ?: return _state.value
        if (cur.saving || stars !in 1..5) return _state.value
        // The stars show at once, as saving.
        _state.update { it.copy(rating = cur.copy(stars = stars, saving = true, note = null)) }
        // A null reply becomes a failed one.
        val r = api.rateTurn(cur.turnId, stars, null, s) ?: RateReply(0, false, false)
        // A 401 signs out.
        if (r.status == 401) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // Only touch the rating if it still belongs to the turn that was rated.
        _state.update { st ->
            if (st.rating?.turnId != cur.turnId) {
                st
            } else {
                st.copy(
                    rating = if (r.ok) {
                        // Success asks for a comment when told; failure restores the old stars.
                        st.rating.copy(askComment = r.askForComment, saving = false)
                    } else {
                        st.rating.copy(stars = cur.stars, saving = false)
                    },
                )
            }
        }
        // Failure flashes an error; success without a comment ask flashes thanks.
        if (!r.ok) {
            flashRating(RatingNote.ERROR)
        } else if (!r.askForComment) {
            flashRating(RatingNote.THANKS)
        }
        return _state.value
    }

    // ===== Rating: thumbs-up on the latest answer =====
    fun markHelpful(): AppState {
        // Already helpful does nothing.
        val cur = _state.value.rating ?: return _state.value
        if (cur.helpful) return _state.value
        // Only mark the rating that is still on screen for the same turn.
        _state.update { st ->
            st.copy(rating = st.rating?.takeIf { it.turnId == cur.turnId }?.copy(helpful = true) ?: st.rating)
        }
        // Thanks flashes and the moment is reported.
        flashRating(RatingNote.THANKS)
        reviewMoment("helpful_answer")
        return _state.value
    }

    /** Save the panel's star rating and comment; nothing is saved without a comment. */
    suspend fun rateComment(text: String): AppState {
        // Saves a comment with the chosen stars.
        val s = session ?: return _state.value
        val cur = _state.value.rating ?: return _state.value
        // Trimmed and capped at 1,000 characters.
        val comment = text.trim().take(1000)
        // Needs stars in 1..5 and a comment.
        if (cur.saving || cur.stars !in 1..5 || comment.isEmpty()) return _state.value
        _state.update { it.copy(rating = cur.copy(saving = true)) }
        // A null reply counts as failed.
        val r = api.rateTurn(cur.turnId, cur.stars, comment, s) ?: RateReply(0, false, false)
        if (r.status == 401) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // The rating is touched only for the same turn.
        _state.update {
            if (it.rating?.turnId != cur.turnId) it
            else it.copy(rating = it.rating?.copy(saving = false))
        }
        // The note shows thanks or an error.
        flashRating(if (r.ok) RatingNote.THANKS else RatingNote.ERROR)
        return _state.value
    }

    /**
     * Changes the last reply only; with none, nothing changes.
     */
    private fun mutateReply(f: (AgentItem.Reply) -> AgentItem.Reply) = _state.update { st ->
        val i = st.agent.indexOfLast { it is AgentItem.Reply }
        if (i < 0) st else st.copy(agent = st.agent.toMutableList().also { it[i] = f(it[i] as AgentItem.Reply) })
    }

    /** Ends the latest reply; an empty one becomes a failed reply with a retry hint. */
    private fun List<AgentItem>.settleLast(): List<AgentItem> {
        // With no reply the list is returned as it is.
        val i = indexOfLast { it is AgentItem.Reply }
        if (i < 0) return this
        val r = this[i] as AgentItem.Reply
        // A reply with no text and no cards becomes an error with a retry line.
        val done = if (r.text.isEmpty() && r.cards.isEmpty()) {
            r.copy(live = false, error = true, text = "I could not answer just now. Try again in a moment.")
        } else r.copy(live = false)
        return toMutableList().also { it[i] = done }
    }


    // ─── Sign-in by emailed code ──────────────────────────────────────────

    /** The code sign-in stage; the sign-in screen sets it back to EMAIL. It lives in AppState.codeStage. */
    val codeStage = CodeStageRef()

    /**
     * Reads and writes AppState.codeStage, so the screen sees it through state.
     */
    inner class CodeStageRef {
        var value: CodeStage
            get() = _state.value.codeStage
            set(v) = _state.update { it.copy(codeStage = v) }
    }

    /** Emails a sign-in code (and link) to [email]. */
    suspend fun requestCode(email: String): AppState {
        // Asks for a sign-in code; a bad-looking address stops before sending.
        val e = email.trim()
        if (!looksLikeEmail(e)) {
            _state.update { it.copy(signInError = "Enter the email address you booked with.") }
            return _state.value
        }
        _state.update { it.copy(codeBusy = true, signInError = null, signInEmail = e) }
        // Sent without a session, with the device id.
        val r = api.tool("app_request_sign_in_code", buildJsonObject { put("email", e); put("device", store.deviceId()) }, null)
        _state.update {
            // Success moves to SENT with the address it went to.
            if (r.ok) it.copy(codeBusy = false, codeStage = CodeStage.SENT, codeNotice = str(r.result, "sent_to"))
            else it.copy(codeBusy = false, signInError = codeErrorMessage(r))
        }
        return _state.value
    }

    /** Signs in with the six-digit code emailed by [requestCode]. */
    suspend fun verifyCode(code: String): AppState {
        // Signs in with the emailed code and the saved address.
        val digits = cleanCode(code)
        val email = _state.value.signInEmail
        // Six digits and an address are needed.
        if (digits.length != 6 || email == null) {
            _state.update { it.copy(signInError = "Enter the six digits from the email.") }
            return _state.value
        }
        _state.update { it.copy(codeBusy = true, signInError = null) }
        val device = store.deviceId()
        val r = api.tool(
            "app_verify_sign_in_code",
            buildJsonObject { put("email", email); put("code", digits); put("device", device); put("platform", platform) },
            null,
        )
        // busy clears before the result is read.
        _state.update { it.copy(codeBusy = false) }
        if (!r.ok) {
            _state.update { it.copy(signInError = codeErrorMessage(r)) }
            return _state.value
        }
        // Success completes sign-in with byCode true.
        return completeSignIn(r, device, "Sign in did not complete. Ask for a new code.", byCode = true)
    }

    /** From "check your email" to typing the code. */
    fun typeCode() = _state.update { it.copy(codeStage = CodeStage.CODE, signInError = null) }

    /** Back to the email step. */
    fun usePassword() = _state.update { it.copy(codeStage = CodeStage.EMAIL, codeNotice = null, signInError = null) }

    /**
     * Shows the message, back to HOME or SIGNED_OUT.
     */
    private fun fail(msg: String): AppState {
        _state.update { it.copy(phase = if (session != null) Phase.HOME else Phase.SIGNED_OUT, signInError = msg) }
        return _state.value
    }

    // ─── Trip surface ─────────────────────────────────────────────────────

    /** Shows the pane: options are scrolled into view, documents reload the wallet. */
    fun selectPane(p: TripPane) {
        // Options are revealed; other panes reload the wallet.
        if (p == TripPane.OPTIONS) _state.update { it.copy(revealOptions = true) } else scope.launch { loadWallet() }
    }

    /** The options have been scrolled into view. */
    fun optionsRevealed() = _state.update { it.copy(revealOptions = false) }

    /** The turn line's "Try again". */
    fun retry() = refreshAsync()

    /**
     * Opens the panel at once and loads the timeline.
     */
    fun openFlightStatusAsync() {
        _state.update { it.copy(statusOpen = true) }
        scope.launch { loadTimeline() }
    }

    fun closeFlightStatus() = _state.update { it.copy(statusOpen = false) }

    /** Loads each trip's hero photo, falling back to its other images. */
    private suspend fun loadHeroPhotos() {
        // Photos already held are skipped.
        for (t in _state.value.trips) {
            if (_state.value.heroImages.containsKey(t.id)) continue
            // The main photo is tried first, then each fallback until one loads.
            val main = t.heroPhotoUrl?.let { api.image(it) }
            val fallback = if (main == null) t.heroFallbackUrls.firstNotNullOfOrNull { api.image(it) } else null
            val bytes = main ?: fallback ?: continue
            // A fallback photo is marked.
            _state.update {
                it.copy(
                    heroImages = it.heroImages + (t.id to bytes),
                    heroFallbackShown = if (main == null) it.heroFallbackShown + t.id else it.heroFallbackShown - t.id,
                )
            }
        }
    }

    /**
     * Loads the post-trip view; loading shows while waiting.
     */
    suspend fun loadPostTrip(): AppState {
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip?.id ?: return _state.value
        _state.update { it.copy(postTripLoading = true) }
        val r = api.tool("get_post_trip", buildJsonObject { put("trip_id", trip) }, s)
        if (r.unauthorised) {
            signedOutBy(SESSION_ENDED)
            return _state.value
        }
        _state.update {
            // A trip switch only clears loading; otherwise a failure keeps the old view.
            if (it.homeTripId != trip && it.homeTrip?.id != trip) it.copy(postTripLoading = false)
            else it.copy(postTrip = if (r.ok) PostTrip.from(r.result) else it.postTrip, postTripFor = trip, postTripLoading = false)
        }
        return _state.value
    }

    // ─── Travellers ───────────────────────────────────────────────────────

    suspend fun loadTravellers(): AppState {
        // Loads the travellers for the home trip.
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip?.id ?: return _state.value
        val r = api.tool("get_trip_passengers", buildJsonObject { put("trip_id", trip) }, s)
        if (r.unauthorised) {
            signedOutBy(SESSION_ENDED)
            return _state.value
        }
        // Applied only on success and for the same trip.
        if (r.ok) _state.update { if (it.homeTrip?.id == trip) it.copy(travellers = Travellers.from(r.result)) else it }
        return _state.value
    }

    /** Opens the details form for traveller [index] (0 = the lead). */
    fun openTravellerForm(index: Int = 0) = _state.update {
        // The lead's form starts with the lead's name.
        it.copy(travellerForm = TravellerFormState(index, name = if (index == 0) it.travellers?.leadName.orEmpty() else ""))
    }

    /**
     * Editing clears the notice; with no form, nothing changes.
     */
    fun editTravellerForm(f: (TravellerFormState) -> TravellerFormState) =
        _state.update { st -> st.travellerForm?.let { st.copy(travellerForm = f(it).copy(notice = null)) } ?: st }

    /**
     * A busy form stays open.
     */
    fun closeTravellerForm() = _state.update { if (it.travellerForm?.busy == true) it else it.copy(travellerForm = null) }

    // ─── Camera scan (passport photo page, signed pages) ──────────────────

    fun openScan(kind: ScanKind, access: CameraAccess) {
        // The camera answer picks the first stage.
        val stage = when (access) {
            CameraAccess.DENIED -> ScanStage.DENIED
            CameraAccess.NONE -> ScanStage.NO_CAMERA
            else -> ScanStage.CAPTURE
        }
        _state.update { it.copy(scan = ScanState(kind, stage)) }
    }

    /** The camera permission was answered. */
    fun onCameraAccess(ok: Boolean) =
        _state.update { st -> st.scan?.let { st.copy(scan = it.copy(stage = if (ok) ScanStage.CAPTURE else ScanStage.DENIED)) } ?: st }

    fun closeScan() = _state.update { it.copy(scan = null) }

    fun scanTorch(on: Boolean) = _state.update { st -> st.scan?.let { st.copy(scan = it.copy(torch = on)) } ?: st }

    /**
     * A shot moves to review.
     */
    fun scanCaptured(bytes: ByteArray) =
        _state.update { st -> st.scan?.let { st.copy(scan = it.copy(stage = ScanStage.REVIEW, shot = bytes, notice = null)) } ?: st }

    fun scanFailed(message: String) = _state.update { st -> st.scan?.let { st.copy(scan = it.copy(notice = message)) } ?: st }

    fun scanRetake() =
        _state.update { st -> st.scan?.let { st.copy(scan = it.copy(stage = ScanStage.CAPTURE, shot = null, notice = null)) } ?: st }

    /** Hands the reviewed shot on: a passport to [uploadPassport], a page to the signed copy. */
    suspend fun scanUse(): AppState {
        // Hands the reviewed shot on; with no shot, nothing happens.
        val sc = _state.value.scan ?: return _state.value
        val shot = sc.shot ?: return _state.value
        // A document shot goes to the signed copy and closes.
        if (sc.kind == ScanKind.DOCUMENT) {
            addSignedCopyFile(shot)
            closeScan()
            return _state.value
        }
        // UPLOADING shows while the passport sends.
        _state.update { it.copy(scan = sc.copy(stage = ScanStage.UPLOADING)) }
        // The form's traveller gets the scan.
        uploadPassport(shot, _state.value.scanFor)
        // Success closes the scan; a failure returns to review with the wallet's notice.
        _state.update {
            if (lastPassportUploadOk) it.copy(scan = null)
            else it.copy(scan = it.scan?.copy(stage = ScanStage.REVIEW, notice = it.walletNotice))
        }
        return _state.value
    }

    fun scanUseAsync() { scope.launch { scanUse() } }

    /** The form's "Scan passport": the scan lands on the form's traveller. */
    fun scanFromForm(access: CameraAccess) {
        // The scan is tied to the form's traveller, or the lead.
        _state.update { it.copy(scanFor = it.travellerForm?.index ?: 0) }
        openScan(ScanKind.PASSPORT, access)
    }

    fun previewSignedCopyAsync() { scope.launch { previewSignedCopy() } }

    // ─── Account ──────────────────────────────────────────────────────────

    private suspend fun saveProfileFields(fields: JsonObject): Boolean {
        // Saves fields; success needs saved true.
        val s = session ?: return false
        _state.update { it.copy(accountBusy = true, accountNotice = null, accountError = false) }
        val r = api.tool("app_update_my_profile", fields, s)
        if (r.unauthorised) {
            signedOutBy(SESSION_ENDED)
            return false
        }
        if (!r.ok || bool(r.result, "saved") != true) {
            accountRefused(r)
            return false
        }
        val p = Profile.from(obj(r.result, "profile"))
        // A profile in the reply replaces the old one; otherwise it reloads.
        _state.update { it.copy(profile = p ?: it.profile, accountSheet = null, accountBusy = false) }
        if (p == null) loadProfile()
        return true
    }

    /** Sends a code to the new address; a stale session asks for a step-up code first. */
    suspend fun requestEmailChange(email: String): AppState {
        // Asks for a code at the new address.
        val s = session ?: return _state.value
        val to = email.trim()
        if (!looksLikeEmail(to)) {
            _state.update { it.copy(accountNotice = "Enter a valid email address.", accountError = true) }
            return _state.value
        }
        _state.update { it.copy(accountBusy = true, accountNotice = null, accountError = false) }
        val r = api.tool("app_email_change_request", buildJsonObject { put("new_email", to) }, s)
        if (r.unauthorised) {
            signedOutBy(SESSION_ENDED)
            return _state.value
        }
        // A step-up demand keeps the address and opens the code sheet.
        if (!r.ok && isStepUpRequired(r)) {
            pendingEmailChange = to
            _state.update { it.copy(accountBusy = false, stepUpRequired = true) }
            return openStepUp("email_change")
        }
        if (!r.ok) {
            accountRefused(r)
            return _state.value
        }
        // Success shows where the code went.
        _state.update {
            it.copy(accountBusy = false, emailChangeTo = to, accountNotice = "Code sent to ${str(r.result, "sent_to") ?: to}.")
        }
        return _state.value
    }

    /** Saves each changed preference (see [preferenceChanges]). */
    suspend fun savePreferences(changes: Map<String, String>): Boolean {
        // Saves each change in turn; an empty map succeeds at once.
        val s = session ?: return false
        if (changes.isEmpty()) return true
        _state.update { it.copy(accountBusy = true, accountNotice = null, accountError = false) }
        // The first failure stops; the earlier saves stay.
        for ((k, v) in changes) {
            val r = api.tool("set_preference", buildJsonObject { put("key", k); put("value", v) }, s)
            if (r.unauthorised) {
                signedOutBy(SESSION_ENDED)
                return false
            }
            if (!r.ok) {
                accountRefused(r)
                return false
            }
        }
        // All saved closes the sheet and reloads the profile.
        _state.update { it.copy(accountBusy = false, accountSheet = null) }
        loadProfile()
        return true
    }

    private companion object {
        /**
         * The choose-sheet wording when nothing better came back.
         */
        const val NOT_AVAILABLE =
            "Choosing is not available just now. Ask Rentafen and the team will help."

        @Deprecated("Legacy preference key")
        const val LEGACY_BLUE_LIGHT_KEY = "blue_light"

        /**
         * The same text splashSeen and markSplashSeen use.
         */
        @Deprecated("Legacy preference key")
        const val FIRST_LOGIN_SPLASH_KEY = "first_login_splash_seen"

        // Loads the saved theme; a legacy blue-light flag maps to the blue theme when no choice is stored.
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            // Loads the saved theme; with no choice and the blue_light flag, the blue theme is
            // set.
            val ct = ConsoleTheme
            if (prefs != null) {
                ct.load(prefs)
                if (ct.choice.value == null && prefs.getBoolean("blue_light", false)) {
                    ct.set(ThemeMode.BLUE)
                }
            }
            return ct.choice.value
        }
    }
}

/** The preferences that differ from [before]; a null "after" leaves that preference out. */
fun preferenceChanges(before: Map<String, String>, afterContact: String?, afterParty: Int?, afterPets: String?): Map<String, String> =
    listOf(
        "preferred_contact_channel" to afterContact,
        "usual_party_size" to afterParty?.toString(),
        "travels_with_pets" to afterPets,
    ).mapNotNull { (k, v) -> v?.takeIf { it != before[k] }?.let { k to it } }.toMap()

/** A document-flow log line; kinds, sizes and reasons only, never content. */
private fun docLog(s: String) = System.err.println("rentafen.doc $s")

/**
 * The PDF check used for documents and local files.
 */
private fun looksLikePdf(b: ByteArray): Boolean = passportFileType(b) == "pdf"

/** The offline line when the reply never arrived, else [fallback]. */
private fun offlineNote(r: ToolReply, fallback: String): String =
    if (r.offline) "No connection. Nothing was sent; try again when you are back online." else fallback

/**
 * The email share: trip, option and recipients.
 */
private fun shareEmailArgs(tripId: String?, optionId: String, emails: String) = buildJsonObject {
    tripId?.let { put("trip_id", it) }
    put("option_id", optionId)
    putJsonArray("to") { shareRecipients(emails).forEach { add(it) } }
}

/**
 * The link share: trip and option only.
 */
private fun shareLinkArgs(tripId: String?, optionId: String) = buildJsonObject {
    tripId?.let { put("trip_id", it) }
    put("option_id", optionId)
}
