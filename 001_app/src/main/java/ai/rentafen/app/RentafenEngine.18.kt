/*
 * Keeps the signed-in session and publishes app state through a MutableStateFlow, running the desk
 * session handoff, sign-out and device signing-key enrolment as tool calls on api. Both sign-out
 * paths clear the session, the stored session, the desk's app session and the desk flag, then
 * rebuild AppState from platform and the previous theme. openDesk can only succeed once attachDesk
 * has supplied a desk. enrolSigningKey needs a session, and it records every outcome after that
 * check in state.
 */
package ai.rentafen.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

class RentafenEngine(
    private val api: RentafenApi,
    private val store: SessionStore,
    private val platform: String,
    private var clientCall: ClientCall,
    private val help: HelpEngine,
    private var signingKey: DeviceSigningKey?,
) {
    /**
     * State starts with only platform set, and each reset rebuilds it from platform while carrying
     * the old theme over.
     */
    internal val _state: MutableStateFlow<AppState> = MutableStateFlow(AppState(platform = platform))
    private var session: Session? = null
    private var deskDefaulted = false
    private var desk: DeskEngine? = null

    private companion object {
        /**
         * With null prefs nothing is loaded, and whatever choice ConsoleTheme already holds is
         * returned unchanged.
         */
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            val ct = ConsoleTheme
            if (prefs != null) {
                ct.load(prefs)
                // No stored choice: fall back to the blue_light flag
                if (ct.choice.value == null && prefs.getBoolean("blue_light", false)) ct.set(ThemeMode.BLUE)
            }
            return ct.choice.value
        }
    }

    fun attachDesk(d: DeskEngine) {
        desk = d
        // The desk is reopened only while a session exists and the state says the desk is granted.
        d.reauth = {
            val s = session
            if (s != null && _state.value.deskGranted) openDesk(s)
        }
    }

    suspend fun openDesk(sess: Session? = null): Boolean {
        // An explicit session wins over the stored one, and false comes back when there is no
        // session or no attached desk.
        val s = sess ?: session ?: return false
        val d = desk ?: return false
        val r = api.tool("app_desk_session",
            buildJsonObject { put("desk_device", d.deviceId()) }, s)
        val t = str(r.result, "token")
        // A failed call, a missing token or a token without the dsk_s_ prefix leaves the desk
        // untouched.
        if (!r.ok || t == null || !t.startsWith("dsk_s_")) return false
        val who = obj(r.result, "agent")
        d.adoptAppSession(t, who?.let { str(it, "display_name") },
            who?.let { bool(it, "is_canary") } ?: false)
        return true
    }

    private fun signedOutBy(msg: String) {
        signingKey?.delete()                  // the signing key does not outlive the session
        session = null
        store.save(null)
        desk?.forgetAppSession()
        deskDefaulted = false
        // Unlike signOut, this reset also records the reason in authError.
        _state.update { AppState(authError = msg, platform = platform, theme = it.theme) }
    }

    suspend fun signOut(): AppState {
        signingKey?.delete()                  // delete, not abandon
        if (clientCall.state.value.onStrip) clientCall.hangUp()
        help.close()
        // The server sign-out must happen before the session is nulled below, because the call
        // needs it. Its result is ignored.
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
        // Without a session, NONE is returned and state is left alone.
        val s = session ?: return SigningKeyStatus.NONE
        val hook = signingKey ?: return signingKeyIs(SigningKeyStatus.UNSUPPORTED)
        val st = api.tool("app_signing_key_state", JsonObject(emptyMap()), s)
        if (!st.ok) return signingKeyIs(SigningKeyStatus.FAILED)
        if (bool(st.result, "platform_supported") == false)
            return signingKeyIs(SigningKeyStatus.UNSUPPORTED)
        val ch = str(st.result, "challenge") ?: return signingKeyIs(SigningKeyStatus.FAILED)
        val bytes = challengeBytes(ch) ?: return signingKeyIs(SigningKeyStatus.FAILED)
        // An exception from create maps to FAILED, while a null result maps to NO_SCREEN_LOCK.
        val created = runCatching { hook.create(bytes) }.getOrElse { return signingKeyIs(SigningKeyStatus.FAILED) }
            ?: return signingKeyIs(SigningKeyStatus.NO_SCREEN_LOCK)
        val r = api.tool("app_register_signing_key", registerArgs(created, ch), s)
        if (!r.ok) return signingKeyIs(SigningKeyStatus.FAILED)
        _state.update {
            it.copy(signingKey = SigningKeyStatus.REGISTERED,
                signingKeyId = str(r.result, "key_id"),
                signingKeyStorage = str(r.result, "key_storage"))
        }
        return SigningKeyStatus.REGISTERED
    }

    private fun signingKeyIs(st: SigningKeyStatus): SigningKeyStatus {
        _state.update { it.copy(signingKey = st) }
        return st
    }
}
