/*
 * Keeps the app's screen state in a state flow and runs the trip-options comparison and
 * option-detail flow against it. openCompare needs a session and a home trip; it resets the trips
 * view to a loading state, calls the "compare_options" tool, then stores the parsed table or a
 * notice. The selection methods only accept option ids present in the current table or trip
 * options. The companion resolves the theme choice from stored preferences.
 */
package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

class RentafenEngine(
    private val api: RentafenApi,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state

    /**
     * While this is null, openCompare returns the current state without changing it or calling the
     * API.
     */
    private var session: Session? = null

    // ---------------------------------------------------------------------
    // Option comparison and detail
    // ---------------------------------------------------------------------

    /**
     * Loads the side-by-side options comparison for the home trip, limited to [ids]
     * when any are given.
     */
    suspend fun openCompare(ids: List<String> = emptyList()): AppState {
        val current = session ?: return _state.value
        val tripId = _state.value.homeTrip?.id ?: return _state.value
        // Overlays are closed and old selections cleared before the call, so the loading state is
        // visible while the tool runs.
        _state.update {
            it.copy(
                tab = Tab.TRIPS,
                settingsOpen = false,
                menuOpen = false,
                sheetOpen = false,
                tripComparing = true,
                compareLoading = true,
                notice = null,
                selectedCompareOptionId = null,
                selectedOptionId = null,
            )
        }
        val result = api.tool(
            "compare_options",
            buildJsonObject {
                put("trip_id", tripId)
                // With an empty ids list only trip_id is sent, and no option_ids key appears.
                if (ids.isNotEmpty()) putJsonArray("option_ids") {
                    ids.forEach { add(it) }
                }
            },
            current,
        )
        // Checked before ok: an ended session signs the user out and skips all compare handling.
        if (result.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Marrowby email to sign in again.")
            return _state.value
        }
        // Null when the call failed or neither the card data nor the raw result parsed.
        val compareView = if (result.ok) {
            // Prefer the card's data; fall back to the raw result.
            CompareView.from(result.card?.data ?: result.result)
                ?: CompareView.from(result.result)
        } else null
        _state.update {
            it.copy(
                // Offline keeps the table already shown.
                compare = compareView ?: it.compare.takeIf { result.offline },
                compareLoading = false,
                notice = if (compareView != null) null else when {
                    result.offline -> "No connection. Your options will load when you are back online."
                    else -> "We need at least two options to compare. Ask marrowby to find more."
                },
            )
        }
        return _state.value
    }

    /** Non-suspending entry point; runs [openCompare] on the engine's scope. */
    fun openCompareAsync(ids: List<String> = emptyList()) {
        scope.launch { openCompare(ids) }
    }

    fun closeCompare() {
        _state.update {
            it.copy(
                tripComparing = false,
                notice = null,
                selectedCompareOptionId = null,
                selectedOptionId = null,
            )
        }
    }

    /** Only applies while no requestedId is set and the column is in the table. */
    fun selectCompareColumn(optionId: String) {
        _state.update { s ->
            if (s.requestedId == null && s.compare?.columns?.none { it.optionId == optionId } == false) {
                s.copy(selectedCompareOptionId = optionId)
            } else {
                s
            }
        }
    }

    /** Opens the detail for an option known from the trip's options or the compare table. */
    fun openOptionDetail(id: String): Boolean {
        // Either source is enough; if neither lists the id, state is untouched and false is
        // returned.
        val known = _state.value.tripOptions?.options?.any { it.id == id } == true ||
            _state.value.compare?.columns?.any { it.optionId == id } == true
        if (known) {
            _state.update { it.copy(selectedOptionId = id) }
        }
        return known
    }

    fun closeOptionDetail() {
        _state.update { it.copy(selectedOptionId = null) }
    }
    private companion object {

        /**
         * Preferences load first, so blue_light only applies when no stored choice exists; with
         * null prefs the existing choice is returned as is.
         */
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            if (prefs != null) {
                ConsoleTheme.load(prefs)
                // Use the blue_light flag when no theme has been chosen.
                if (ConsoleTheme.choice.value == null && prefs.getBoolean("blue_light", false)) {
                    ConsoleTheme.set(ThemeMode.BLUE)
                }
            }
            return ConsoleTheme.choice.value
        }

    }
}
