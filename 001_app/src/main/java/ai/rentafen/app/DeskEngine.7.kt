/*
 * Keeps the desk's UI state in one state flow and runs two server-backed flows against it:
 * recording an inbound call enquiry and a two-step booking confirmation. Each step reads the
 * current state, posts a JSON body and folds the reply back in. Confirmation needs a card in
 * state, and openConfirm must store a sheet before commitConfirm will send anything.
 */
package ai.rentafen.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DeskEngine {
    private val _state = MutableStateFlow(DeskUi())

    // call_ref of the last inbound call that was finished at the desk.
    private var dismissedInbound: String? = null

    suspend fun recordInboundEnquiry(
        first: String? = null, from: String? = null, to: String? = null, date: String? = null,
        returnDate: String? = null, pax: Int? = null,
    ): Boolean {
        val f = _state.value.inForm
        val d = (date ?: f.date).trim()
        val rd = (returnDate ?: f.returnDate).trim()
        // Pax typed as non-numeric text parses to null and is left out of the body.
        val p = pax ?: f.pax.toIntOrNull()
        // Blank dates skip the check and are omitted; a date like 20/11/2026 sets the form error
        // and nothing is posted.
        if ((d.isNotEmpty() && !isIsoDay(d)) || (rd.isNotEmpty() && !isIsoDay(rd))) {
            _state.update { it.copy(inFormError = "Dates as YYYY-MM-DD, for example 2026-11-20.") }
            return false
        }
        val body = buildJsonObject {
            put("first_name", (first ?: f.first).trim())
            put("from", (from ?: f.from).trim())
            put("to", (to ?: f.to).trim())
            if (d.isNotEmpty()) put("date", d)
            if (rd.isNotEmpty()) put("return_date", rd)
            // Zero or negative pax is dropped.
            if (p != null && p > 0) put("pax", p)
        }
        val r = post("/api/v1/desk/inbound/enquiry", body) ?: return false
        // The returned inbound is applied even when recorded comes back false.
        applyInbound(obj(r.result, "inbound"))
        return bool(r.result, "recorded") == true
    }

    suspend fun finishInbound() {
        // Taken before inbound is cleared below, or the call_ref would be lost.
        _state.value.inbound?.let { str(it, "call_ref")?.let { r -> dismissedInbound = r } }
        _state.update {
            it.copy(
                mode = DeskMode.READY, callPhase = CallPhase.IDLE, callError = null, phoneNumber = "",
                inbound = null, inForm = InboundForm(), inFormBusy = false,
            )
        }
        refresh()
    }

    // ───── Confirm flow ─────

    fun pickConfirmOption(letter: String) {
        _state.update { it.copy(confirmOption = letter) }
    }

    suspend fun openConfirm() {
        val st = _state.value
        val card = st.card ?: return
        val cardId = str(card, "card_id") ?: return
        // With no pick, the card's first option letter is used.
        val opt = st.confirmOption ?: firstOptionLetter(st.card) ?: return
        val body = buildJsonObject { put("card_id", cardId); put("option", opt) }
        val r = post("/api/v1/desk/confirm", body) ?: return
        _state.update { it.copy(confirmOption = opt, confirmSheet = obj(r.result, "sheet")) }
    }

    fun closeConfirm() {
        _state.update { it.copy(confirmSheet = null) }
    }

    suspend fun commitConfirm() {
        val st = _state.value
        val card = st.card ?: return
        val cardId = str(card, "card_id") ?: return
        val sheet = st.confirmSheet ?: return
        val body = buildJsonObject {
            put("card_id", cardId)
            // The sheet's letter wins over the stored pick; an empty string is sent if neither
            // exists.
            put("option", str(sheet, "option_letter") ?: st.confirmOption ?: "")
            put("commit", true)
            num(sheet, "all_in_price")?.let { put("all_in_price", it) }
        }
        val r = post("/api/v1/desk/confirm", body)
        // The sheet closes whether or not a reply came back.
        _state.update { it.copy(confirmSheet = null) }
        if (r != null) {
            applyConfirm(obj(r.result, "confirm"))
        }
    }
}
