package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The desk brain: holds the desk session, drives the desk UI state and,
 * when a phone adapter is present, the phone (`phone == null` means no calls).
 */
class DeskEngine(
    private val api: DeskApi,
    private val store: DeskStore,
    private val scope: CoroutineScope,
    val now: () -> Long,
    private val pollMs: Long = 2_000,
    /** The phone adapter; null = no calls. */
    val phone: DeskPhone? = null
) {
    private val _state = MutableStateFlow(
        DeskUi(mode = if (store.load() != null) DeskMode.LOADING else DeskMode.SIGNED_OUT)
    )
    val state: StateFlow<DeskUi> = _state.asStateFlow()

    private var poll: Job? = null
    private var phoneRetried = false
    private var phoneSigningIn = false
    private var inboundPoll: Job? = null
    /** The inbound the agent dismissed; it does not prompt again this run. */
    private var dismissedInbound: String? = null
    private var linePoll: Job? = null
    private var lineVersion: Long = 0
    private var lastPress: Long = 0
    private var autoAnswerUntil: Long = 0
    private var lastReportAt: Long = 0
    val pressesApplied: MutableList<String> = mutableListOf()

    init {
        // The phone's loop runs in the engine's scope.
        phone?.let { p -> scope.launch { phoneLoop(p) } }
    }

    /** Runs after a 401 signed the desk out, to sign in again. */
    var reauth: (suspend () -> Unit)? = null
    var fromAppSignIn = false
        private set
    // Half of Long.MIN_VALUE, so that now() - lastReauth cannot overflow.
    private var lastReauth: Long = Long.MIN_VALUE / 2
    private val reportLock = Mutex()

    /** A shift is live once it has started and has not ended. */
    private fun shiftLive(): Boolean {
        val shift = _state.value.shift
        return shift != null && str(shift, "started_at") != null &&
            str(shift, "ended_at") == null
    }

    private fun session(): Session? = store.load()

    /**
     * The one 401 path: the token is dead, so the desk signs out and the
     * polls stop. A 401 for a session that has since been replaced is a
     * stale reply and only reported as handled.
     */
    private fun signedOutIf(r: ToolReply, used: Session? = session()): Boolean {
        if (r.status != 401) return false
        // Only a caller passing the session its request used can hit this, since the default is
        // read at call time. A mismatch means a newer sign-in replaced that session, so returning
        // true without signing out keeps the new session.
        if (used != null && used.token != session()?.token) return true // stale
        store.save(null)
        poll?.cancel()
        inboundPoll?.cancel()
        linePoll?.cancel()
        phone?.signOut()
        // The whole UI state is replaced, so shift and agent data from the dead session do not
        // linger.
        _state.value = DeskUi(
            mode = DeskMode.SIGNED_OUT,
            signInNotice = "You have been signed out of the desk on this device."
        )
        reauth?.let { fn ->
            // At most one sign-in attempt every 30 seconds.
            if (now() - lastReauth > 30_000) {
                // Stamped before launching, so further 401s within 30 seconds start no second
                // sign-in. The first always passes, because lastReauth starts at Long.MIN_VALUE /
                // 2.
                lastReauth = now()
                scope.launch { fn() }
            }
        }
        return true
    }

    private fun errorOf(r: ToolReply): String = when {
        // A dead connection reads as connection, never as a desk fault.
        r.offline -> "No connection. Check your signal and try again."
        else -> str(r.result, "message") ?: str(r.result, "error")
            ?.replace('_', ' ') ?: "That did not work (HTTP ${r.status})."
    }

    fun deviceId(): String = store.deviceId()

    /**
     * Adopt a session minted by the app's own sign-in; it is stored under
     * this device's id, like a desk-minted token.
     */
    suspend fun adoptAppSession(token: String, agentName: String?, canary: Boolean) {
        store.save(Session(token, store.deviceId()))
        // This marks the session as the app's, so forgetAppSession will drop it.
        fromAppSignIn = true
        _state.value = DeskUi(
            mode = DeskMode.LOADING,
            agentName = agentName,
            isCanary = canary
        )
        refresh()
    }

    /** Forget the session only when it came from the app's sign-in. */
    fun forgetAppSession() {
        if (fromAppSignIn) forgetLocal()
    }

    /** Redeem a sign-in link for a desk session bound to this device's id. */
    suspend fun redeem(link: String) {
        val body = buildJsonObject {
            put("link", link.trim())
            put("device_id", store.deviceId())
            put("device_label", "Rentafen app")
        }
        _state.update { it.copy(busy = true, signInNotice = null, signInAttempted = true) }
        val r = api.post("/api/v1/desk/session/redeem", body, session = null)
        val token = str(r.result, "token")
        // An ok reply is still refused unless the token carries the desk-session prefix "dsk_s_".
        if (!r.ok || token == null || !token.startsWith("dsk_s_")) {
            val offline = "No connection. Check your signal and try again."
            _state.update {
                it.copy(
                    busy = false,
                    signInNotice = if (r.offline) offline
                        else str(r.result, "message")
                            ?: "That sign-in link did not work."
                )
            }
            return
        }
        store.save(Session(token, store.deviceId()))
        // A redeemed session is desk-minted, so forgetAppSession leaves it alone.
        fromAppSignIn = false
        val sa = obj(r.result, "agent")
        val name = sa?.let { str(it, "display_name") }
        val canary = sa?.let { bool(it, "is_canary") } ?: false
        _state.value = DeskUi(
            mode = DeskMode.LOADING,
            agentName = name,
            isCanary = canary
        )
        refresh()
    }

    /**
     * Sign out: the local session is forgotten at once, and the server
     * session end is sent in the background without waiting for it.
     */
    fun signOut() {
        // With no stored session there is nothing to end on the server.
        val existing = forgetLocal() ?: return
        scope.launch {
            // A failure is swallowed, because the local session is already gone.
            runCatching {
                api.post("/api/v1/desk/session/end", JsonObject(emptyMap()), existing)
            }
        }
    }

    /**
     * Sign out and wait for the server session end. The local session is
     * forgotten either way; the result says whether the server end succeeded,
     * and a failure returns false.
     */
    suspend fun signOutAndWait(): Boolean {
        // No stored session reports false, the same as a failed end.
        val existing = forgetLocal() ?: return false
        return runCatching {
            api.post("/api/v1/desk/session/end", JsonObject(emptyMap()), existing).ok
        }.getOrDefault(false)
    }

    /** Drop the local session + stop polling. Returns the old session. */
    private fun forgetLocal(): Session? {
        // Read before store.save(null) clears it, so the caller still gets the old session to end
        // on the server.
        val existing = session()
        poll?.cancel()
        inboundPoll?.cancel()
        linePoll?.cancel()
        phone?.signOut()
        store.save(null)
        _state.value = DeskUi(mode = DeskMode.SIGNED_OUT)
        return existing
    }
}
