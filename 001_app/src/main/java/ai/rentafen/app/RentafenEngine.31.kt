/*
 * Loads a trip's status timeline, messages and operator questions through api.tool calls
 * authorised by the current session, and folds each result into the single AppState flow. Every
 * loader returns the current state unchanged when there is no session or home trip, and an
 * unauthorised reply signs the user out. A successful message load goes on to load operator
 * questions. startAskOperator opens the messages view with an ask-operator draft, then loads
 * messages in the background.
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

// This file shows part 33 of 53 of RentafenEngine. It covers loading the trip
// timeline, messages and operator questions, and starting a question to the operator.
// Members used here but declared in other parts:
//   private val prefs: KeyValueStore
//   private fun optionLabel(st: AppState, id: String): String?
//   private fun signedOutBy(msg: String)

/**
 * Shared business logic. The app state is held in a [MutableStateFlow].
 */
class RentafenEngine(private val scope: CoroutineScope) {
    private val api = RentafenApi()
    internal val _state = MutableStateFlow(AppState())
    private var session: Session? = null

    private companion object {
        /**
         * Loads the stored theme choice into ConsoleTheme and returns it. The old blue_light flag
         * maps to BLUE only when no choice was stored. With null prefs, whatever ConsoleTheme
         * already holds is returned, which may be null.
         */
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            val ct = ConsoleTheme
            if (prefs != null) {
                ct.load(prefs)
                // Carry over the older blue-light flag when no theme has been chosen.
                if (ct.choice.value == null && prefs.getBoolean("blue_light", false)) {
                    ct.set(ThemeMode.BLUE)
                }
            }
            return ct.choice.value
        }
    }

    suspend fun loadTimeline(): AppState {
        // Without a session or a home trip, no request is made.
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip?.id ?: return _state.value
        val t = api.tool("get_trip_status_timeline", buildJsonObject { put("trip_id", trip) }, s)
        // Unauthorised is checked before ok, so an ended session signs the user out instead of
        // being shown as offline.
        if (t.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        if (t.ok) {
            val tl = Timeline.from(t.result)
            if (tl != null) {
                _state.update { it.copy(timeline = tl, offline = false) }
            }
        } else {
            // A failed call keeps the old timeline and only updates offline, so a server error
            // with offline false clears the flag.
            _state.update { it.copy(offline = t.offline) }
        }
        return _state.value
    }

    suspend fun loadMessages(): AppState {
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip?.id ?: return _state.value
        val r = api.tool(
            "get_trip_messages",
            buildJsonObject {
                put("trip_id", trip)
                put("limit", 100)
            },
            s,
        )
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        if (!r.ok) {
            // Existing messages are kept, or an empty list is used if none loaded yet. The banner
            // shows connection text when offline and the server error otherwise.
            _state.update {
                it.copy(
                    offline = r.offline,
                    messages = it.messages ?: emptyList(),
                    messages_message = if (r.offline) "No connection. Messages will load when you are back online." else r.error(),
                )
            }
            return _state.value
        }
        // Entries that are not JSON objects, or that TripMessage.from turns into null, are
        // dropped.
        val msgs = arr(r.result, "messages").mapNotNull { TripMessage.from(it as? JsonObject) }
        // Drop the result if the home trip changed while loading.
        if (_state.value.homeTrip?.id != trip) {
            return _state.value
        }
        _state.update { it.copy(offline = false, messages = msgs) }
        // Questions load only after messages succeed, and that call makes its own session and trip
        // checks.
        loadOperatorQuestions()
        return _state.value
    }

    suspend fun loadOperatorQuestions(): AppState {
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip?.id ?: return _state.value
        val r = api.tool("app_operator_questions", buildJsonObject { put("trip_id", trip) }, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        if (!r.ok) {
            return _state.value
        }
        val qs = OperatorQuestions.from(r.result)
        // The trip check sits inside update, so a home trip change between the request and the
        // write discards the questions.
        _state.update {
            if (it.homeTrip?.id == trip) it.copy(operatorQuestions = qs) else it
        }
        return _state.value
    }

    fun startAskOperator(optionId: String): Boolean {
        // An option id with no label returns false and leaves the state untouched.
        val label = optionLabel(_state.value, optionId) ?: return false
        _state.update {
            it.copy(
                messagesOpen = true,
                messages_message = null,
                askOperatorError = null,
                askOperator = AskOperatorState(optionId, label),
            )
        }
        // The load is not awaited, so true is returned before the messages arrive.
        scope.launch { loadMessages() }
        return true
    }
}
