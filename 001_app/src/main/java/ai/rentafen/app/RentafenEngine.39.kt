package ai.rentafen.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RentafenEngine(
    private val api: RentafenApi,
) {
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    private var session: Session? = null

    /** Reload the document currently shown in the viewer from its source. */
    suspend fun retryDocument(): AppState? {
        val kind = _state.value.document?.source
        // With no open document, or when showDocument yields null, the current state is returned
        // unchanged.
        return if (kind != null) showDocument(kind) ?: _state.value else _state.value
    }
    // Token for the active document load; closeDocument() bumps it.
    @Volatile private var documentRun = 0

    /** Close the in-app document viewer. Refreshes after an agreement document
     *  when a session is present. */
    fun closeDocument() {
        documentRun++
        val wasAgreement = _state.value.document?.kind == "agreement"
        // The agreement check above has to run before this clear, because afterwards document is
        // null.
        _state.update { it.copy(document = null) }
        if (wasAgreement && session != null) refreshAsync()
    }

    /** Record the loaded page count. */
    fun documentPages(n: Int) =
        _state.update { st -> st.document?.let { d -> st.copy(document = d.copy(pageCount = n)) } ?: st }

    /** Set the document action busy flag. */
    fun documentBusy(busy: Boolean) =
        _state.update { st -> st.document?.let { d -> st.copy(document = d.copy(actionBusy = busy)) } ?: st }

    /** Record and log the outcome of a document action. */
    fun documentOutcome(o: DocOutcome) {
        docLog("document action outcome=${o.code} ok=${o.ok}")
        // With no document open, the outcome is still logged but nothing is stored.
        _state.update { st -> st.document?.let { d -> st.copy(document = d.copy(outcome = o)) } ?: st }
    }

    /** Close the viewer and open the step-up gate for the current document kind. */
    suspend fun documentStepUp(): AppState? {
        val kind = _state.value.document?.kind ?: return _state.value
        // The viewer closes before the gate opens, and the intent keeps the kind, for example
        // "document:agreement".
        _state.update { it.copy(document = null) }
        return openStepUp("document:$kind")
    }

    /**
     * Ask the server for a one-time web handoff URL for [url], falling back to
     * [url] itself when there is no session or the call fails.
     */
    suspend fun webLink(url: String): String {
        val sess = session ?: return url
        val r = api.tool("app_web_handoff", buildJsonObject { put("url", url) }, sess)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Larkmoor email to sign in again.")
            return url
        }
        // Falls back to the original url when the call fails or the result lacks a url field.
        return if (r.ok) r.result.str("url") ?: url else url
    }

    /** Step-up gate: stash the pending action, then request a code. */
    suspend fun openStepUp(kind: String?): AppState? {
        _state.update {
            it.copy(stepUpOpen = true, stepUpIntent = kind, stepUpCodeSent = null, stepUpCodeError = false)
        }
        return requestStepUpCode()
    }

    /** `app_step_up_request`: ask the server to send a fresh step-up code. */
    suspend fun requestStepUpCode(): AppState? {
        val sess = session ?: return _state.value
        // Clears any earlier message and error flag so a stale result is not shown while this
        // request runs.
        _state.update { it.copy(stepUpLoading = true, stepUpCodeSent = null, stepUpCodeError = false) }
        val r = api.tool("app_step_up_request", JsonObject(emptyMap()), sess)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Larkmoor email to sign in again.")
            return _state.value
        }
        _state.update {
            // Without a sent_to value this reads "Code sent to your booking email. It works for 15
            // minutes."
            val sent = if (r.ok) {
                "Code sent to ${r.result.str("sent_to") ?: "your booking email"}. It works for 15 minutes."
            } else codeErrorMessage(r)
            it.copy(stepUpLoading = false, stepUpCodeSent = sent, stepUpCodeError = !r.ok)
        }
        return _state.value
    }

}
