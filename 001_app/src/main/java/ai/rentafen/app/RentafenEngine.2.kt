/*
 * Holds the app's observable state and wires the review prompt, client call and help helpers to
 * authenticated tool calls. The state flow starts with the platform and a theme read from
 * preferences. Coroutines run in a scope that adds AppProblems' engine context to the app scope.
 * Initializers and init blocks run in declaration order, so each one sees only the fields declared
 * above it.
 */
package ai.rentafen.app

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.Kit
import net.seq1.kit.ui.ThemeMode
import kotlin.time.TimeSource

class RentafenEngine(
    private val api: RentafenApi,
    private val store: SessionStore,
    appScope: CoroutineScope,
    private val platform: String,
    private val clock: () -> Long,
    private val prefs: KeyValueStore? = null,
) {
    /**
     * Coroutines launched below, such as the delayed review moment and the crash proof, run in
     * this combined scope.
     */
    private val scope = appScope + AppProblems.engineContext()
    private val _state = MutableStateFlow(AppState(platform = platform, themeMode = loadTheme(prefs)))
    val state: StateFlow<AppState> = _state.asStateFlow()

    private val turnLock = Mutex()

    private var session: Session? = null
    var signingKey: DeviceSigningKey? = null

    /**
     * The lambda fetches the app store list from the API only when the prompt asks for it.
     */
    val reviewPrompt = ReviewPrompt(prefs, clock) { api.appStores() }

    init {
        // An ask is reported as the app_review_ask tool call only while a session is set; with no
        // session nothing is sent. The trailing Unit makes the hook return Unit whatever let
        // yields.
        reviewPrompt.onAsk = { moment, store, n ->
            session?.let { api.tool("app_review_ask", buildJsonObject { put("moment", moment); put("store", store); put("ask_number", n) }, it) }
            Unit
        }
    }

    /**
     * Reads and writes go straight to the prompt's hook, so the engine keeps no copy of its own.
     */
    var storeReview: StoreReview?
        get() = reviewPrompt.hook
        set(v) { reviewPrompt.hook = v }

    private var launchGen = 0
    private var launchFrom = TimeSource.Monotonic.markNow()
    private var launchRead = false
    private var launchShownOnce = false

    // Per-session guard for the first-login splash.
    private var splashSeenHere = false

    private var lastRefreshMs = 0L
    private var optionsPollSeconds = 20

    private val optionsSignalSeen = mutableMapOf<String, String>()

    // Symbol whose compare preload is already running or done.
    private var comparePrefetchedFor: String? = null

    private var clientCall: ClientCall = ClientCallEngine({ name, args -> authedTool(name, args) }, null, scope, clock)
    private var callStripFollow: Job? = null

    /**
     * This init block follows clientCall's declaration, so followCallStrip runs after clientCall
     * has been assigned.
     */
    init {
        followCallStrip()
    }

    private val help = HelpEngine(
        { name, args -> authedTool(name, args) },
        scope,
        clock,
        { send("Pass this to the team", "broker") },
        { clientCall },
    )

    private var deskDefaulted = false
    private var desk: DeskEngine? = null
    private var voipToken: String? = null
    private var voipRegistered: String? = null
    private var beforeNewTrip: Pair<String, List<AgentItem>>? = null
    private val appearanceLock = Mutex()
    private var pendingEmailChange: String? = null
    private var lastLinkKind: String? = null

    @Volatile
    private var esignRun = 0

    @Volatile
    private var documentRun = 0

    @Volatile
    private var lastPassportUploadOk = false

    private var ratingNoteJob: Job? = null

    fun crashProof() {
        // Kit.host is read only when Kit is installed, and nothing happens outside debug mode.
        if (Kit.installed && Kit.host.debug) {
            scope.launch(CoroutineName("crash-proof")) {
                throw IllegalStateException("crash-proof")
            }
        }
    }

    private val pushService: String
        get() = if (platform == "ios") "apns" else "fcm"

    // Short delay before the review moment is reported.
    private fun reviewMoment(id: String) {
        scope.launch { delay(1_500); reviewPrompt.moment(id) }
    }

    private companion object {
        @Deprecated("Legacy preference key")
        const val LEGACY_BLUE_LIGHT_KEY = "blue_light"

        @Deprecated("Legacy preference key")
        const val FIRST_LOGIN_SPLASH_KEY = "first_login_splash_seen"

        // Loads the saved theme; a legacy blue-light flag maps to the blue theme when no choice is stored.
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            val ct = ConsoleTheme
            if (prefs != null) {
                ct.load(prefs)
                // Example: no stored choice and blue_light true gives BLUE; a stored choice is
                // kept. With null prefs, the current ConsoleTheme choice is returned unchanged.
                if (ct.choice.value == null && prefs.getBoolean("blue_light", false)) {
                    ct.set(ThemeMode.BLUE)
                }
            }
            return ct.choice.value
        }
    }
}
