/*
 * Handles sign-in for the app and keeps its screen state in one MutableStateFlow that every step
 * updates with copy(). A link or token is redeemed through RentafenApi. A successful reply becomes
 * a Session, which is saved to SessionStore. The state is then reset for the new account, and
 * follow-up work starts on a background scope. A first-login splash flag is kept in memory and,
 * when prefs exist, in storage, so the splash is raised once per device.
 */
package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

class RentafenEngine(
    platform: String,
    private val prefs: KeyValueStore? = null,
) {
    /**
     * Lowercased once, so "Android" and "android" send the same platform value to the server.
     */
    private val platform: String = platform.lowercase()
    private val store = SessionStore(prefs)
    private val api: RentafenApi = RentafenApi()
    private val scope = CoroutineScope(Dispatchers.Default + Job())

    /**
     * The initial theme comes from loadTheme. With null prefs, it is whatever ConsoleTheme already
     * holds.
     */
    internal val _state = MutableStateFlow(AppState(theme = loadTheme(prefs)))

    private var session: Session? = null
    /**
     * In-memory copy of the splash flag, so the splash is still marked seen when prefs is null and
     * nothing is persisted.
     */
    private var splashSeenHere: Boolean = false

    private companion object {
        /** The saved console theme; an older blue-light setting maps to the blue theme. */
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            val ct = ConsoleTheme
            if (prefs != null) {
                ct.load(prefs)
                // The legacy flag applies only when no theme choice was loaded, so an explicit
                // saved choice always wins.
                if (ct.choice.value == null && prefs.getBoolean("blue_light", false)) {
                    ct.set(ThemeMode.BLUE)
                }
            }
            return ct.choice.value
        }
    }

    // ─── Sign-in ─────────────────────────────────────────────────────────

    /** Redeem a handoff link or bare token. */
    suspend fun redeem(linkOrToken: String): AppState {
        val token = HandoffLink.token(linkOrToken)
        // An unreadable link sets only an error. The phase stays as it was, and no request is
        // made.
        if (token == null) {
            _state.update { it.copy(error = "That is not a Rentafen sign-in link. Use the link in your booking email.") }
            return _state.value
        }
        // Clears any earlier error before the request, so a stale message is not shown during
        // sign-in.
        _state.update { it.copy(phase = Phase.SIGNING_IN, error = null) }
        val device = store.deviceId()
        val r = api.tool(
            "app_redeem_handoff_link",
            buildJsonObject { put("token", token); put("device", device); put("platform", platform) },
            null,
        )
        if (!r.ok) {
            val msg = when {
                r.offline -> "No connection. Check your signal and try the link again."
                str(r.result, "error")?.startsWith("expired") == true ->
                    "This link has been used or has expired. Use the sign-in link in your booking email."
                else -> r.error()
            }
            // A failed redeem returns an already signed-in user to HOME rather than signing them
            // out. Without a session, the phase falls back to SIGNED_OUT.
            _state.update { it.copy(phase = if (session != null) Phase.HOME else Phase.SIGNED_OUT, error = msg) }
            return _state.value
        }
        return completeSignIn(r, device, "Sign in did not complete. Try the link again.", byCode = false)
    }

    private suspend fun completeSignIn(
        r: ToolReply,
        device: String,
        incomplete: String,
        byCode: Boolean,
    ): AppState {
        // Without a session_token, nothing is stored, and the call ends through fail with the
        // caller's message.
        val token = str(r.result, "session_token") ?: return fail(incomplete)
        val s = Session(token, device)
        // The session is held and saved before the state changes, so the background tasks launched
        // below can use it.
        session = s
        store.save(s)
        scope.launch { registerVoip() }
        val trip = TripView.from(obj(r.result, "trip"))
        // The first-login splash is shown once per device, so it is marked seen as soon as it is raised.
        val firstLogin = !splashSeen()
        if (firstLogin) markSplashSeen()
        // Resets every per-account field so nothing from a previous sign-in carries over.
        // needsAnonId is true only when the reply has neither a trip object nor a trip_id.
        _state.update {
            it.copy(
                phase = Phase.FIRST_RUN,
                error = null,
                codeStage = CodeStage.EMAIL,
                identity = null,
                trips = listOfNotNull(trip),
                currentTripId = str(r.result, "trip_id") ?: trip?.id,
                appPushReady = false,
                signedInByCode = byCode,
                firstLoginSplash = firstLogin,
                activeTab = Tab.TRIPS,
                notices = emptyList(),
                openSheet = null,
                profileLoaded = false,
                profile = null,
                needsAnonId = trip == null && str(r.result, "trip_id") == null,
            )
        }
        // Follow-up work runs in the background so it never holds up the first screen.
        scope.launch { syncAppearance() }
        scope.launch { loadProfile() }
        scope.launch { enrolSigningKey() }
        return refresh()
    }

    /**
     * Either source counts as seen. With null prefs, only this engine instance remembers it.
     */
    private fun splashSeen(): Boolean =
        splashSeenHere || (prefs?.getBoolean("first_login_splash_seen", false) ?: false)

    private fun markSplashSeen() {
        splashSeenHere = true
        prefs?.putBoolean("first_login_splash_seen", true)
    }

    /** Explicitly acknowledge the first-login splash; does not dismiss any other modal. */
    fun finishSplash() {
        _state.update { it.copy(firstLoginSplash = false) }
    }

    /** Re-show the first-login splash while still in the first-run phase. */
    fun replayFirstLoginSplash() {
        // Does nothing outside FIRST_RUN, so the splash cannot reappear once the user has moved
        // on.
        _state.update { if (it.phase == Phase.FIRST_RUN) it.copy(firstLoginSplash = true) else it }
    }

}
