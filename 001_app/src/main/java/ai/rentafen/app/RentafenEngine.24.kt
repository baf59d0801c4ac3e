/*
 * Holds the signed-in session and publishes app state through a MutableStateFlow, which each
 * suspend action updates around a remote tool call and then returns. Email-change verification
 * checks a six-digit code, sends it with the pending address and merges the returned profile.
 * Account deletion may first demand step-up, then tears down the signing key, call, help, desk and
 * stored session. An unauthorised reply signs the user out; other refusals go to accountRefused.
 */
package ai.rentafen.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

class RentafenEngine(private val api: RentafenApi, private val store: SessionStore, private val platform: String) {

    private var session: Session? = null

    private val _state = MutableStateFlow(AppState(theme = ConsoleTheme.choice.value))

    private var signingKey: DeviceSigningKey? = null

    /**
     * Built while signingKey is still null.
     */
    private var clientCall: ClientCall = ClientCall(signingKey)

    private val help = HelpEngine()

    private var deskDefaulted = false

    private var desk: DeskEngine? = null

    private var pendingEmailChange: String? = null

    private companion object {
        /**
         * Returns null when prefs is null and no theme was chosen earlier.
         */
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            val ct = ConsoleTheme
            if (prefs != null) {
                ct.load(prefs)
                // Older installs stored the blue theme as a separate flag.
                if (ct.choice.value == null && prefs.getBoolean("blue_light", false)) {
                    ct.set(ThemeMode.BLUE)
                }
            }
            return ct.choice.value
        }
    }

    suspend fun verifyEmailChange(code: String): AppState {
        // Without a session or a pending target address, nothing changes and the current state
        // comes back.
        val s = session ?: return _state.value
        val to = _state.value.emailChangeTo ?: return _state.value
        val digits = cleanCode(code)
        // A five-digit entry, for example, sets codeError and returns before any network call.
        if (digits.length != 6) {
            _state.update { it.copy(errorMessage = "Enter the six digits from the email.", codeError = true) }
            return _state.value
        }
        _state.update { it.copy(busy = true, errorMessage = null, codeError = false) }
        val r = api.tool("app_email_change_verify", buildJsonObject {
            put("new_email", to)
            put("code", digits)
        }, s)
        // Unauthorised is checked before ok, so an ended session signs out rather than showing a
        // refusal.
        if (r.unauthorised) { signedOutBy("Your app session has ended. Open the link in your latest Corvane email to sign in again."); return _state.value }
        if (!r.ok) { accountRefused(r); return _state.value }
        pendingEmailChange = null
        val p = Profile.from(r.result.obj("profile"))
        // A missing profile keeps the previous one.
        _state.update { it.copy(profile = p ?: it.profile, accountSheet = null, busy = false,
            errorMessage = null, emailChangeTo = null) }
        // Without a profile in the reply, fetch it separately.
        if (p == null) loadProfile()
        return _state.value
    }

    suspend fun deleteAccount(): AppState {
        val s = session ?: return _state.value
        // Once step-up is flagged, later attempts skip the server and open step-up directly.
        if (_state.value.stepUpRequired) return openStepUp("delete_account")

        _state.update { it.copy(accountSheet = AccountSheet.DELETE, busy = true, errorMessage = null, codeError = false) }
        val r = api.tool("app_delete_account", buildJsonObject { put("confirm", true) }, s)
        if (r.unauthorised) { signedOutBy("Your app session has ended. Open the link in your latest Corvane email to sign in again."); return _state.value }
        if (!r.ok) {
            // The flag is stored so the retry takes the early branch above.
            if (isStepUpRequired(r)) {
                _state.update { it.copy(stepUpRequired = true, busy = false) }
                return openStepUp("delete_account")
            }
            accountRefused(r)
            return _state.value
        }
        signingKey?.delete()
        // Hangs up only when a call is on the strip.
        if (clientCall.state.value.onStrip) clientCall.hangUp()
        help.close()
        desk?.forgetAppSession()
        deskDefaulted = false
        session = null
        // Saving null clears the persisted session, so a restart finds no login.
        store.save(null)
        // Start from a fresh state, keeping only the platform and the chosen theme.
        _state.update { AppState(notice = "Your account has been deleted and you are signed out.",
            platform = platform, theme = it.theme) }
        return _state.value
    }

    /**
     * Leaves pendingEmailChange untouched.
     */
    fun emailChangeBack() { _state.update { it.copy(errorMessage = null, codeError = false, emailChangeTo = null) } }

}
