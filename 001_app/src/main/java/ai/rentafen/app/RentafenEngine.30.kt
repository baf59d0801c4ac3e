/*
 * Keeps the rental app's screen state in one state flow and updates it by calling named tools on
 * the API with the current session. Each action copies the state with its result. An unauthorised
 * reply signs the user out. A failed reply sets a toast and, when offline, the offline flag. A
 * good reply replaces the matching part of the state. After a pay link returns, feeReturned chains
 * the fee, wallet, secure-view and timeline reloads. The starting dark mode comes from the saved
 * theme.
 */
package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

class RentafenEngine(
    private val api: RentafenApi,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val prefs: KeyValueStore? = null,
) {
    /**
     * Dark mode starts false when there are no prefs or no theme choice is stored.
     */
    private val _state = MutableStateFlow(
        AppState(
            darkMode = loadTheme(prefs)?.isDark ?: false,
        )
    )

    private var session: Session? = null
    /**
     * Set before the request is sent, so it changes even when the request fails.
     */
    private var lastLinkKind: String? = null

    // ── the secure-message doorbell ───────────────────────────────────────────────────

    fun secureCheckingEnded() {
        _state.update { it.copy(secureCheck = null) }
    }

    // ── real actions ──────────────────────────────────────────────────────────────────

    suspend fun loadFee(): AppState {
        // With no session, no home trip or no trip id, the current state is returned and no call
        // is made.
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
            signedOutBy("Your app session has ended. Open the link in your latest Corvale email to sign in again.")
            return _state.value
        }
        if (!r.ok) {
            _state.update {
                it.copy(
                    offline = r.offline,
                    toast =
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
            it.copy(
                fee = FeeScreen.from(r.result) ?: it.fee,
                offline = false,
            )
        }
        return _state.value
    }

    suspend fun payLink(): String? {
        val s = session ?: return null
        lastLinkKind = "brokerage_fee_pay"
        val home = _state.value.homeTrip
        val tid = home?.id
        // Busy goes on and any old toast is cleared before the network call.
        _state.update { it.copy(busy = true, toast = null) }
        val r =
            api.tool(
                "get_payment_link",
                buildJsonObject {
                    // Without a trip id the tool is called with an empty object.
                    if (tid != null) put("trip_id", tid)
                },
                s,
            )
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Corvale email to sign in again.")
            return null
        }
        val url = if (r.ok) r.result.str("link") else null
        _state.update {
            it.copy(
                busy = false,
                toast = if (url != null) null else if (r.ok) r.result.str("tell_client") else r.error(),
            )
        }
        return url
    }

    /** Re-reads the fee and wallet after a pay link returns, then the secure view and timeline where they apply. */
    suspend fun feeReturned(): AppState {
        loadFee()
        // Money may have moved.
        loadWallet()
        if (_state.value.homeSecure != null) {
            refresh()
        }
        // This runs after loadFee, so it checks the fee that was just reloaded.
        if (_state.value.fee?.paid ==
            true
        ) {
            loadTimeline()
        }
        return _state.value
    }

    fun feeReturnedAsync() {
        // The returned state is dropped, and callers see changes only through the flow.
        scope.launch { feeReturned() }
    }

    fun getLastLinkKind(): String? = lastLinkKind

    private companion object {
        /**
         * With null prefs nothing is loaded, and the theme's current choice is returned as it is.
         */
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            val ct = ConsoleTheme
            prefs?.let {
                ct.load(it)
                // Migrate the old boolean blue-light setting once.
                if (ct.choice.value == null && it.getBoolean("blue_light", false)) {
                    ct.set(ThemeMode.BLUE)
                }
            }
            return ct.choice.value
        }
    }
}
