/*
 * Drives an e-signing flow kept in a StateFlow of AppState, moving its esign part from READ to
 * CONSENT to SIGN. Each step the server must record goes through esignEvent, and the stage
 * advances only after that call succeeds. Calls made out of stage or while busy return the current
 * state unchanged.
 */
package ai.rentafen.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RentafenEngine(private val api: RentafenApi) {
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state
    /**
     * Stays null until a session is set; while it is null, esignEvent returns false without
     * calling the API.
     */
    private var session: Session? = null

    fun esignReachedEnd() = esignIs { it.copy(reachedEnd = true) }
    suspend fun esignContinueFromRead(): AppState {
        val e = _state.value.esign
        // Leaving READ needs the reader to have reached the end and no request in flight; if any
        // guard fails, nothing changes.
        if (e == null || e.stage != EsignStage.READ || !e.reachedEnd || e.busy) return _state.value
        val begin = e.begin ?: return _state.value
        // The page count shown differs from the one the contract was opened with
        if (e.pages > 0 && e.pages != begin.pageCount) {
            _state.update {
                it.copy(
                    esign = esignRefused(
                        e.tripId, "changed",
                        "The contract changed while it was opening. Close this and open it again.",
                    )
                )
            }
            return _state.value
        }
        val ok = esignEvent(
            buildJsonObject {
                put("signature_id", begin.signatureId)
                put("event", "scrolled_to_end")
                put("page_count", begin.pageCount)
            }
        )
        // On failure the stage stays READ, and esignEvent has already set the hint.
        if (!ok) return _state.value
        esignIs { it.copy(stage = EsignStage.CONSENT) }
        return _state.value
    }

    suspend fun esignConsent(ticked: Boolean): AppState {
        val e = _state.value.esign
        if (e == null || e.stage != EsignStage.CONSENT || e.busy) return _state.value
        // An unticked box only sets a hint; nothing is sent to the server.
        if (!ticked) {
            esignIs { it.copy(hint = "Tick the box to confirm you agree before you continue.") }
            return _state.value
        }
        val begin = e.begin ?: return _state.value
        val ok = esignEvent(
            buildJsonObject {
                put("signature_id", begin.signatureId)
                put("event", "consented")
                put("consent_sha256", begin.consentSha256)
            }
        )
        if (ok) esignIs { it.copy(stage = EsignStage.SIGN, hint = "Type your full name, exactly as on your affiliate agreement.") }
        return _state.value
    }

    fun esignContinueFromConsent() =
        esignIs { it.copy(stage = EsignStage.SIGN, hint = "Type your full name, exactly as on your affiliate agreement.") }
    private suspend fun esignEvent(args: JsonObject): Boolean {
        val s = session ?: return false
        // busy is set before the call so that the public steps' guards reject repeats while the
        // request is pending.
        esignIs { it.copy(busy = true, retryEvent = null) }
        val r = api.tool("app_esign_event", args, s)
        if (r.unauthorised) { signedOutBy("Your app session has ended. Open the link in your latest Example email to sign in again."); return false }
        // Success needs both r.ok and a "recorded" value of true; otherwise busy is cleared and
        // offlineNote supplies the hint.
        if (r.ok && bool(r.result, "recorded") == true) { esignIs { it.copy(busy = false) }; return true }
        esignIs { it.copy(busy = false, hint = offlineNote(r, "Saving did not go through. Tap save to try again.")) }
        return false
    }

    // ---- e-sign: sign ----
    fun esignName(name: String) = esignIs { it.copy(nameTyped = name) }
    /**
     * Strokes build up across calls, and drawing clears any hint.
     */
    fun esignStroke(points: List<InkPoint>) = esignIs { it.copy(inkPoints = it.inkPoints + points, hint = null) }
    fun esignClearInk() = esignIs { it.copy(inkPoints = emptyList()) }
}
