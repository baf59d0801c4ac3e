package ai.rentafen.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ConsoleTheme

class RentafenEngine(
    private val api: RentafenApi,
) {
    internal val _state = MutableStateFlow(AppState())

    private var session: Session? = null

    // Trip id and options version the compare view was last prefetched for.
    private var comparePrefetchedFor: String? = null

    private companion object {
        /**
         * Loads the saved theme from [prefs]. When no theme is saved, a set
         * "blue_light" flag selects [net.seq1.kit.ui.ThemeMode.BLUE]. Null [prefs]
         * leaves the theme as it is.
         */
        fun loadTheme(prefs: net.seq1.kit.ui.KeyValueStore?): net.seq1.kit.ui.ThemeMode? {
            if (prefs != null) {
                ConsoleTheme.load(prefs)
                if (ConsoleTheme.choice.value == null && prefs.getBoolean("blue_light", false)) {
                    ConsoleTheme.set(net.seq1.kit.ui.ThemeMode.BLUE)
                }
            }
            return ConsoleTheme.choice.value
        }
    }

    suspend fun loadOptions(): AppState {
        val s = session ?: return _state.value
        val st = _state.value
        val trip = st.homeTrip?.id ?: return _state.value
        // Options are fetched only between the "searching" and "signed" journey
        // stages; outside that range the cached options are cleared.
        val idx = st.homeJourney?.index ?: -1
        // A missing journey counts as index -1, so it falls before "searching" and clears the
        // options.
        val searching = idx >= JOURNEY_STAGES.indexOf("searching")
        val pastOptions = idx > JOURNEY_STAGES.indexOf("signed")
        if (!searching || pastOptions) {
            _state.update { it.copy(homeOptions = null) }
            return _state.value
        }
        val toolArgs = buildJsonObject { put("trip_id", trip) }
        val r = api.tool("get_trip_options", toolArgs, s)
        // An unauthorised reply signs the user out.
        if (r.unauthorised) { signedOutBy("Your app session has ended. Open the link in your latest Larkhaven email to sign in again."); return _state.value }
        // A failed fetch keeps the options already shown and only records whether the failure was
        // offline.
        if (!r.ok) { _state.update { it.copy(offline = r.offline) }; return _state.value }
        var tripOptions = TripOptions.from(r.result)
        // Backfill the trip id from the requested trip when the reply carries none.
        if (tripOptions != null && tripOptions.tripId == null) {
            tripOptions = tripOptions.copy(tripId = trip)
        }
        // Options go into state before the loaders below run, because they read them from state
        // rather than taking them as arguments.
        _state.update { it.copy(homeOptions = tripOptions, offline = false) }
        loadOptionImages()
        loadOperatorQuestions()
        // Warm the compare view so it can open without waiting for the server.
        prefetchCompare()
        return _state.value
    }

    /**
     * Prefetches the compare view when the options are shown in ASK mode with
     * at least two options and no compare is open. Deduped per trip and options
     * version; a failed or empty comparison clears the dedupe key so a later
     * call may try again.
     */
    private suspend fun prefetchCompare() {
        val s = session ?: return
        val st = _state.value
        val opts = st.homeOptions ?: return
        if (optionsMode(st.homeJourney, opts, st.requestedId) != OptionsMode.ASK) return
        if (opts.options.size < 2) return
        // An open compare view is never replaced by a prefetched one.
        if (st.compareOpen) return   // a compare is already on screen — nothing to warm
        val key = st.homeTrip?.id + ":" + (opts.optionsVersion
            ?: opts.options.joinToString(",") { it.id })
        if (comparePrefetchedFor == key) return
        // The key is set before the request so repeat calls made while it is in flight are
        // skipped.
        comparePrefetchedFor = key
        val tripId = st.homeTrip?.id ?: return
        val r = api.tool("compare_options", buildJsonObject { put("trip_id", tripId) }, s)
        // An unauthorised reply signs the user out.
        if (r.unauthorised) { signedOutBy("Your app session has ended. Open the link in your latest Larkhaven email to sign in again."); return }
        // Card data is tried first; if it does not parse, the raw result is tried.
        val view = if (r.ok) CompareView.from(r.card?.data ?: r.result)
            ?: CompareView.from(r.result) else null
        // compareOpen is checked again here because a compare may have opened while the request
        // was running.
        if (view != null) _state.update { if (it.compareOpen) it else it.copy(compareView = view) }
        else comparePrefetchedFor = null
    }

    /**
     * Fetches each option's photo and caches the bytes keyed by option id.
     * Options without a photo URL, already cached, or whose fetch returns
     * nothing are skipped.
     */
    private suspend fun loadOptionImages() {
        val opts = _state.value.tripOptions?.options ?: return
        for (opt in opts) {
            val url = opt.photoUrl ?: continue
            // Checked against current state on each pass, so an image stored meanwhile is not
            // fetched twice.
            if (_state.value.optionImages.containsKey(opt.id)) continue
            val bytes = api.image(url) ?: continue
            _state.update { it.copy(optionImages = it.optionImages + (opt.id to bytes)) }
        }
    }
}
