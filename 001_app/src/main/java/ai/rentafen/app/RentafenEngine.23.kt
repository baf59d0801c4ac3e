/*
 * Holds the app's UI state in one state flow and turns tab switches and account-drawer actions
 * into copies of that state. Profile, wallet and trip loads are launched on the injected coroutine
 * scope. Account calls go through api.tool with the current session: a null session makes
 * loadProfile return the state unchanged, and an unauthorised reply signs the user out. Name and
 * phone saves trim their input and pass a JSON object to saveProfileFields.
 */
package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

class RentafenEngine(
    private val api: RentafenApi,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(AppState())
    private var session: Session? = null

    private companion object {
        /**
         * Loads the shared ConsoleTheme from prefs and returns its choice; if nothing was chosen
         * and the "blue_light" flag is true, it sets BLUE first. With null prefs it returns
         * whatever ConsoleTheme already holds.
         */
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            val ct = ConsoleTheme
            if (prefs != null) {
                ct.load(prefs)
                // No theme chosen yet: fall back to the stored blue-light flag.
                if (ct.choice.value == null && prefs.getBoolean("blue_light", false)) {
                    ct.set(ThemeMode.BLUE)
                }
            }
            return ct.choice.value
        }
    }

    /** Switch pane. */
    fun selectTab(t: Tab) {
        // Returning here leaves the tab and every other field unchanged.
        if (t == Tab.DESK && !_state.value.deskGranted) return // gate blocks before nav
        _state.update {
            // Any tab switch closes trip detail; the status panel stays open only when the target
            // is TRIPS.
            it.copy(tab = t, tripDetailOpen = false, statusOpen = if (t == Tab.TRIPS) it.statusOpen else false)
        }
        if (t == Tab.WALLET) scope.launch { loadWallet() }
        // Trips refresh only from the HOME phase with a session, while wallet and account loads
        // launch on every selection of their tab.
        if (t == Tab.TRIPS && _state.value.phase == Phase.HOME && session != null) {
            scope.launch { refresh() }
        }
        if (t == Tab.ACCOUNT) scope.launch { loadProfile() }
    }

    // ---- Account drawer (profile view + account management) ----

    /** Load the signed-in user's profile for the account drawer.
     *  Best-effort: a failure only updates the offline flag, not an error. */
    suspend fun loadProfile(): AppState {
        val s = session ?: return _state.value
        // The tool is called with an empty JSON object as its arguments.
        val r = api.tool("get_my_profile", JsonObject(emptyMap()), s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest " +
                "Rentafen email to sign in again."); return _state.value
        }
        // On failure the old profile stays, and only the reply's offline flag is copied.
        if (!r.ok) { _state.update { it.copy(offline = r.offline) }; return _state.value }
        // If Profile.from yields null, the state is left as it was, even though the call
        // succeeded.
        Profile.from(obj(r.result, "profile"))?.let { p ->
            _state.update { it.copy(profile = p, offline = false) }
        }
        return _state.value
    }

    /**
     * Opening a sheet resets the busy flag, error and delete code, so one sheet's leftovers never
     * show in the next.
     */
    fun openAccountSheet(sheet: AccountSheet) =
        _state.update {
            it.copy(
                accountSheet = sheet, accountError = null,
                accountBusy = false, accountErrorShown = false, deleteCode = null,
            )
        }

    /**
     * accountError is kept here; openAccountSheet clears it on the next open.
     */
    fun closeAccountSheet() = _state.update { it.copy(
        accountSheet = null, accountBusy = false,
        deleteCode = null,
    ) }

    private fun accountRefused(r: ToolReply) = _state.update {
        it.copy(accountBusy = false, accountError = accountErrorMessage(r), accountErrorShown = true)
    }

    /** Save the profile's name and phone together. Both name parts are required. */
    suspend fun saveDetails(firstName: String, lastName: String, phone: String): Boolean {
        val first = firstName.trim(); val last = lastName.trim()
        // Names that are blank after trimming set the error and return false without any API call.
        if (first.isEmpty() || last.isEmpty()) {
            _state.update { it.copy(accountError = "Enter your first and last name.", accountErrorShown = true) }
            return false
        }
        return saveProfileFields(buildJsonObject {
            // The phone is sent trimmed, even when it is empty.
            put("first_name", first); put("last_name", last); put("phone", phone.trim())
        })
    }

    /** Change the profile name. Both name parts are required. */
    suspend fun saveName(firstName: String, lastName: String): Boolean {
        val first = firstName.trim(); val last = lastName.trim()
        if (first.isEmpty() || last.isEmpty()) {
            _state.update { it.copy(accountError = "Enter your first and last name.", accountErrorShown = true) }
            return false
        }
        return saveProfileFields(buildJsonObject {
            put("first_name", first); put("last_name", last)
        })
    }

    /** Set the profile phone. */
    suspend fun savePhone(phone: String): Boolean =
        saveProfileFields(buildJsonObject { put("phone", phone.trim()) })
}
