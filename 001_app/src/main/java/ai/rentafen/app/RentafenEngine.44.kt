/*
 * Holds the app state in one MutableStateFlow and changes it by copying on update, with some
 * methods also calling the API or launching message loading on the given scope. Setters skip
 * unchanged values. Opening the agent sheet or switching to the three-column layout loads messages
 * only when a thread is shown.
 */
package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RentafenEngine(
    private val api: RentafenApi,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(AppState())

    /** Sets the wallet notice, or null to hide it. */
    fun walletNotice(msg: String?) { _state.update { it.copy(walletNotice = msg) } }

    /**
     * Transcribe a recording:
     *  [TranscribeResult.Text] — the trimmed transcript.
     *  [TranscribeResult.Empty] — the transcript was missing or blank.
     *  [TranscribeResult.Failed] — the request did not return a 2xx status.
     */
    suspend fun transcribe(wav: ByteArray, filename: String = "recording.wav", mime: String = "audio/wav"): TranscribeResult {
        val (status, text) = api.transcribe(wav, filename, mime)
        // Status is checked first, so a non-2xx reply yields Failed even if it carries text.
        return when {
            status !in 200..299 -> TranscribeResult.Failed
            text.isNullOrBlank() -> TranscribeResult.Empty
            else -> TranscribeResult.Text(text.trim())
        }
    }

    fun setTripFilter(f: TripFilter) {
        if (_state.value.tripFilter != f) _state.update { it.copy(tripFilter = f) }
    }

    @Suppress("UNUSED") fun tripsShown(st: AppState = _state.value): List<TripView> = tripsUnder(st.tripFilter, st.trips, st.journeys, today())

    fun setLayout(l: WideLayout) {
        if (_state.value.layout == l) return
        _state.update { it.copy(layout = l) }
        // threadShown reads the state after the update above, so the new layout is already
        // counted.
        if (l == WideLayout.THREE && threadShown()) scope.launch { loadMessages() }
    }

    fun optionsPollable(st: AppState): Boolean {
        if (st.phase != Phase.HOME || st.noTrip) return false
        if (st.trips.isEmpty()) return false
        // With one trip, polling depends on the home journey stage lying between "searching" and
        // "signed", inclusive.
        if (st.trips.size > 1) return true
        val lo = JOURNEY_STAGES.indexOf("searching"); val hi = JOURNEY_STAGES.indexOf("signed")
        // A null homeJourney maps to -1, which is out of range whenever both stages are found in
        // JOURNEY_STAGES.
        return (st.homeJourney?.index ?: -1) in lo..hi
    }

    /**
     * The old flag is captured before the update, so messages load only when the sheet goes from
     * closed to open.
     */
    fun openAgent() { val was = _state.value.sheetOpen
        _state.update { it.copy(sheetOpen = true) }
        if (!was && threadShown()) scope.launch { loadMessages() } }

    fun closeAgent() { _state.update { it.copy(sheetOpen = false, agentNotice = null, pendingChoice = null) } }
    @Suppress("UNUSED") fun threadShown(st: AppState = _state.value): Boolean = threadShownIn(st)
    @Suppress("UNUSED") fun threadTrip(st: AppState = _state.value): String? = threadTripOf(st)
    @Suppress("UNUSED") fun contextLine(st: AppState = _state.value): String {
        if (st.noTrip || st.screen == "new_trip") return "Talking about a new trip"
        val t = st.homeTrip ?: return "Talking about your trips"
        // An unparseable or missing date drops the suffix, leaving just the place.
        val d = Day.parse(t.departureDate)?.let { ", ${it.short}" } ?: ""
        return "Talking about ${t.place}$d"
    }
}
