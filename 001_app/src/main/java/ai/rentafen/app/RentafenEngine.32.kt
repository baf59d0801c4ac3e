/*
 * Sends the client's trip rating and loads the document wallet through `api.tool` calls that need
 * a session. Each call writes its outcome into the shared `_state` flow and then returns the new
 * state. A session that ends mid-call signs the user out with a fixed message. The companion reads
 * the stored theme choice from a key-value store.
 */
package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

class RentafenEngine(
    private val api: RentafenApi,
    private val scope: CoroutineScope,
    internal val _state: MutableStateFlow<AppState>,
) {
    /**
     * While this is null, `rateTrip` and `loadWallet` return the current state without calling the
     * API.
     */
    private var session: Session? = null

    // ---------- Rating the trip ----------

    /**
     * The client rates the current trip: stars, optional topics, an optional comment.
     * A no-op without a session, a trip, or anything to send, or while a rating is in flight.
     */
    suspend fun rateTrip(stars: Int, comment: String, topics: List<String> = emptyList()): AppState {
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip?.id ?: return _state.value
        // A rating needs stars in 1..5, a non-blank comment, or both. For example, stars 0 with a
        // blank comment returns here, while stars 0 with "late pickup" sends only the comment.
        if (_state.value.ratingBusy || (stars !in 1..5 && comment.isBlank())) return _state.value

        _state.update { it.copy(ratingBusy = true, ratingNotice = null) }
        val body = buildJsonObject {
            put("trip_id", trip)
            if (stars in 1..5) put("stars", stars)
            if (topics.isNotEmpty()) put("topics", JsonArray(topics.map { JsonPrimitive(it) }))
            // The comment is trimmed and left out when empty. Anything longer than 500 characters
            // is cut to its first 500.
            comment.trim().takeIf { it.isNotEmpty() }?.let { put("comment", it.take(500)) }
        }
        val r = api.tool("app_rate_trip", body, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // The server must both succeed and report `recorded` true. A successful call without that
        // flag is not counted as a rating.
        val recorded = r.ok && bool(r.result, "recorded") == true
        val notice = when {
            recorded -> null
            // The call succeeded but the rating was not recorded, so the server's `tell_client`
            // text is shown to the user.
            r.ok -> str(r.result, "tell_client")
            r.offline -> "No connection. Your rating was not sent."
            else -> r.error()
        }
        _state.update { it.copy(ratingBusy = false, ratingNotice = notice) }
        if (recorded) reviewMoment("trip_rated")
        // After any rating attempt that was not unauthorised, the result comes from reloading the
        // post-trip state.
        return loadPostTrip()
    }

    fun rateTripAsync(stars: Int, comment: String, topics: List<String> = emptyList()) {
        // Nothing waits for the result here; callers see the outcome only through the state flow.
        scope.launch { rateTrip(stars, comment, topics) }
    }

    // ---------- Documents: the wallet ----------

    suspend fun loadWallet(): AppState {
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip?.id
        // Without a trip the request body is empty.
        val body = buildJsonObject { trip?.let { put("trip_id", it) } }
        val r = api.tool("list_my_documents", body, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // On failure the previous wallet stays in place; only the offline flag and the error text
        // change.
        if (!r.ok) {
            _state.update {
                it.copy(
                    offline = r.offline,
                    documentsError = if (r.offline) "No connection. Your documents will load when you are back online." else r.error(),
                )
            }
            return _state.value
        }
        _state.update { it.copy(offline = false, wallet = Wallet.from(r.result, trip)) }
        // With a trip the travellers are loaded too; without one they are cleared.
        if (_state.value.homeTrip != null) {
            loadTravellers()
        } else {
            _state.update { it.copy(travellers = null) }
        }
        return _state.value
    }

    private companion object {
        /**
         * With no store, nothing is loaded, and whatever choice `ConsoleTheme` already holds is
         * returned.
         */
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            val ct = ConsoleTheme
            prefs?.let {
                ct.load(it)
                // Carry the older blue_light flag over to the blue theme when no theme is chosen.
                if (ct.choice.value == null && it.getBoolean("blue_light", false)) ct.set(ThemeMode.BLUE)
            }
            return ct.choice.value
        }
    }
}
