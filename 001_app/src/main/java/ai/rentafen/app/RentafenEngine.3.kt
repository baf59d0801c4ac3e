package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.time.TimeSource
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

class RentafenEngine(
    private val api: RentafenApi,
    private val store: SessionStore,
    /** Epoch-ms clock the day key and timestamps are read from. */
    private val clock: () -> Long,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(AppState())
    private var session: Session? = null
    private val reviewPrompt = ReviewPrompt()

    // Bumped on every restore so launch jobs of an earlier restore drop out.
    private var launchGen = 0
    private var launchFrom = TimeSource.Monotonic.markNow()
    private var launchRead = false
    private var launchShownOnce = false

    private companion object {
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            val ct = ConsoleTheme
            if (prefs != null) {
                // Without prefs nothing is loaded and the current choice is returned as is.
                ct.load(prefs)
                // No stored choice: fall back to the stored blue-light flag.
                if (ct.choice.value == null && prefs.getBoolean("blue_light", false)) {
                    ct.set(ThemeMode.BLUE)
                }
            }
            return ct.choice.value
        }
    }

    /**
     * The review link of the review hook's store, or null when there is no hook,
     * the store isn't live or no https link is served. App Store links get the
     * write-review action appended.
     */
    suspend fun storeReviewUrl(): String? {
        val store = reviewPrompt.hook?.store ?: return null
        val body = api.appStores() ?: return null
        if (!ReviewRules.storeLive(body, store)) return null
        // jsonObject throws when the store entry isn't an object; that counts as no link.
        val url = runCatching {
            body[store]?.jsonObject?.get("url")?.jsonPrimitive?.contentOrNull
        }.getOrNull()?.takeIf { it.startsWith("https://") } ?: return null
        return if (store == "app_store") {
            url + (if (url.contains("?")) "&" else "?") + "action=write-review"
        } else {
            url
        }
    }

    val signedIn: Boolean
        get() = session != null

    fun today(): Day = Day.today(clock())

    fun nowMs(): Long = clock()

    fun restore() {
        session = store.load()
        if (session != null) {
            beginRestoring()
            scope.launch { syncAppearance() }
            scope.launch { registerVoip() }
        }
    }

    private fun launchElapsedMs(): Long = launchFrom.elapsedNow().inWholeMilliseconds

    private fun beginRestoring() {
        launchGen++
        val gen = launchGen
        launchFrom = TimeSource.Monotonic.markNow()
        launchRead = false
        launchShownOnce = false
        _state.update { it.copy(phase = Phase.RESTORING) }
        scope.launch {
            try {
                refresh()
            } finally {
                // Runs in finally so a failed or cancelled refresh still marks the read done; a
                // newer restore's generation makes this one a no-op.
                if (gen == launchGen) {
                    launchRead = true
                    endRestoring(gen)
                }
            }
        }
        scope.launch {
            delay(LAUNCH_FLOOR_MS)
            endRestoring(gen)
        }
        scope.launch {
            // launchShown() restarts the floor: wait out whatever is left of it.
            delay(LAUNCH_FLOOR_MS)
            // Example: launch screen shown at 500 ms, so at the first wake elapsed is 1100 and 500
            // ms remain.
            val left = LAUNCH_FLOOR_MS - launchElapsedMs()
            if (left > 0) delay(left)
            endRestoring(gen)
        }
    }

    fun launchShown() {
        // Only the first call per restore restarts the floor, and only while still restoring.
        if (_state.value.phase == Phase.RESTORING && !launchShownOnce) {
            launchShownOnce = true
            launchFrom = TimeSource.Monotonic.markNow()
        }
    }

    fun replayLaunch() {
        // Replays only from HOME with a session, so a restore already running is never restarted.
        if (session != null && _state.value.phase == Phase.HOME) {
            beginRestoring()
        }
    }

    // Leaves RESTORING once the read is in and the launch screen has run for the floor.
    private fun endRestoring(gen: Int) {
        // All three restore jobs call this and the last one to find the read done and the floor
        // passed wins; a stale generation or a phase already moved off RESTORING changes nothing.
        if (gen == launchGen && launchRead && launchElapsedMs() >= LAUNCH_FLOOR_MS) {
            _state.update { if (it.phase == Phase.RESTORING) it.copy(phase = Phase.HOME) else it }
        }
    }
}

private const val LAUNCH_FLOOR_MS = 1_600L
