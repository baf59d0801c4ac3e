package ai.rentafen.app

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DeskEngine(private val api: DeskApi, private val phone: DeskPhone? = null) {
    private var poll: Job? = null
    private var inboundPoll: Job? = null
    private var linePoll: Job? = null

    private val _state = MutableStateFlow(DeskUi())

    /** Open the pairing sheet and, unless already paired, fetch a fresh pairing link. */
    suspend fun openPair() {
        // The link is cleared and the sheet opened before the paired check, so an old link never
        // shows while a new one loads, and a paired line opens the sheet with no link.
        _state.update { it.copy(line = it.line.copy(pairLink = null, pairOpen = true)) }
        if (_state.value.line.paired) return
        val r = post("/api/v1/desk/pair", JsonObject(emptyMap())) ?: return
        val link = r.result.obj("pair")?.str("link")
        _state.update { it.copy(line = it.line.copy(pairLink = link)) }
    }

    /** Close the pairing sheet and drop the pairing link. */
    fun closePair() {
        _state.update { it.copy(line = it.line.copy(pairLink = null, pairOpen = false)) }
    }

    /** Unpair the handset and route the line back to the desk. */
    suspend fun unpair() {
        post("/api/v1/desk/pair", buildJsonObject { put("action", "unpair") }) ?: return
        _state.update {
            it.copy(
                line = it.line.copy(
                    route = "desk",
                    paired = false,
                    pairedDevice = null,
                    pairLink = null,
                    pairOpen = false
                )
            )
        }
    }

    /** Take a timed break. */
    suspend fun takeBreak(minutes: Int = 10) {
        val r = post("/api/v1/desk/shift", buildJsonObject {
            put("action", "break")
            put("minutes", minutes)
        }) ?: return
        val shift = r.result.obj("shift")
        _state.update {
            it.copy(
                mode = DeskMode.BREAK,
                shift = shift ?: it.shift,
                error = null,
                breakUntil = shift?.str("break_until"),
                working = false
            )
        }
    }

    /** End the shift: stop polling, sign the phone out and reload the progress line. */
    suspend fun endShift() {
        val r = post("/api/v1/desk/shift", buildJsonObject { put("action", "end") }) ?: return
        // Polling stops only after the server accepts the end; if the post fails, every poll keeps
        // running and the mode is unchanged.
        poll?.cancel()
        inboundPoll?.cancel()
        // A handset keeps its line poll running after the shift ends.
        if (!_state.value.line.isHandset) linePoll?.cancel()
        phone?.signOut()
        _state.update {
            it.copy(
                mode = DeskMode.SHIFT_ENDED,
                shift = r.result.obj("shift") ?: it.shift,
                error = null,
                message = null,
                call = null,
                callPhase = CallPhase.IDLE,
                incoming = null
            )
        }
        val state = api.get("/api/v1/desk/state", session())
        // The label changes only when the reply has progress.line; otherwise the old label stays.
        state.result.obj("progress")?.str("line")?.let { line ->
            _state.update { it.copy(lineLabel = line) }
        }
    }
}
