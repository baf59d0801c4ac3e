package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Help sheet: loads it through the app_help_sheet tool and tracks the sent
 * acknowledgment. Tool calls in, [HelpState] out.
 */
class HelpEngine(
    private val tool: suspend (String, JsonObject) -> ToolReply,
    private val scope: CoroutineScope,
    private val clock: () -> Long,
    private val passToTeam: suspend () -> Unit,
    private val call: () -> ClientCall,
) {
    private val _state = MutableStateFlow<HelpState>(HelpState.Closed)
    val state: StateFlow<HelpState> = _state.asStateFlow()

    suspend fun open(tripId: String): HelpState {
        _state.value = HelpState.Loading(tripId)
        val r = tool("app_help_sheet", buildJsonObject { put("trip_id", tripId) })
        // A close() during the tool call moves the state off Loading, so the late reply is dropped
        // and can't reopen the sheet.
        if (_state.value !is HelpState.Loading) return _state.value // closed while loading
        val data = if (r.ok) HelpSheetData.from(tripId, r.result) else null
        _state.value = if (data != null) HelpState.Open(data)
        else HelpState.Failed(
            if (r.offline) "No connection. Check your signal and try again."
            else "The Help sheet could not load just now. You can message us in the chat."
        )
        return _state.value
    }

    fun close() { _state.value = HelpState.Closed }

    /** Closes the sheet and passes through to the team. */
    suspend fun messageTeam() {
        close()
        passToTeam()
    }

    /** Only on a travel day: passes through to the team and shows the sent state. */
    suspend fun somethingWrong() {
        val data = (_state.value as? HelpState.Open)?.data ?: return
        if (!data.travelDay) return
        passToTeam()
        // The send time is taken after passToTeam returns.
        _state.value = HelpState.Sent(data, clock())
    }

    /** Reloads the sheet to learn when the priority message was read. */
    suspend fun refreshRead() {
        val sent = _state.value as? HelpState.Sent ?: return
        if (sent.readAtMs != null) return
        val r = tool("app_help_sheet", buildJsonObject { put("trip_id", sent.data.tripId) })
        val priority = (if (r.ok) HelpSheetData.from(sent.data.tripId, r.result) else null)?.priority ?: return
        // The state may change while the reload runs, so it is read again and the copy is made
        // from the fresh value.
        val current = _state.value as? HelpState.Sent ?: return
        // The priority message counts as this one only if it is stamped no more than 120_000 ms
        // before the local send time. A send at 1_000_000 accepts 880_000 or later.
        if (priority.sentAtMs >= current.sentAtMs - 120_000 && priority.readAtMs != null) {
            _state.value = current.copy(readAtMs = priority.readAtMs)
        }
    }

    /** Starts or books the offered call, from the open sheet or the sent state. */
    suspend fun callTeam() {
        val data = when (val s = _state.value) {
            is HelpState.Open -> s.data
            is HelpState.Sent -> s.data
            else -> return
        }
        // The data is captured before close() resets the state.
        close()
        when (data.call) {
            "call_now" -> call().start(data.tripId, data.slots)
            "book_a_call" -> call().openBook("Book a time", data.bookBody, data.slots)
            else -> {}
        }
    }
}
