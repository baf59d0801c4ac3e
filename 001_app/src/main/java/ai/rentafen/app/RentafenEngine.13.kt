package ai.rentafen.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class RentafenEngine(settings: Settings) {
    private val api = RentafenApi(settings)

    private val _state = MutableStateFlow(AppState())
    private val state: StateFlow<AppState> = _state

    private var session: Session? = null

    /**
     * The share link for the option on the open share sheet. A link already issued is handed back
     * as is; otherwise one is asked for, and only an https link is accepted. On failure the sheet
     * carries the reason to show.
     */
    suspend fun shareLink(): String? {
        val s = this.session ?: return null
        val sh = _state.value.share ?: return null
        sh.url?.let { return it }
        val sheet = sh.sheet ?: return null
        if (sh.phase != SharePhase.READY) return null
        // Moving to SENDING before the call makes any further call return at the READY check, so
        // only one request runs per sheet.
        _state.update { it.copy(share = sh.copy(phase = SharePhase.SENDING, notice = null)) }
        val r = api.tool("app_share_option", shareLinkArgs(sheet.tripId, sh.optionId), s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return null
        }
        // A non-https link counts as a failure, and the sheet then shows the server's reason or
        // the fallback text.
        val url = if (r.ok && bool(r.result, "shared") == true) {
            str(r.result, "share_url")?.takeIf { it.startsWith("https://") }
        } else {
            null
        }
        val why = when {
            url != null -> null
            r.offline -> "No connection. Try again when you are back online."
            !r.ok -> r.error()
            else -> str(r.result, "tell_client")
                ?: "Sharing is not available just now. Please try again shortly."
        }
        // Merges into the current state, not the snapshot taken before the suspending call, so a
        // sheet closed meanwhile stays closed and a link already held is kept.
        _state.update { cur ->
            cur.copy(
                share = cur.share?.let { c ->
                    c.copy(phase = SharePhase.READY, url = url ?: c.url, notice = why)
                },
            )
        }
        return url
    }

    /** The link went to the share target; the sheet shows [line] (or nothing, if null). */
    fun shareLinkHandedOff(line: String?) {
        _state.update { it.copy(share = it.share?.copy(notice = line)) }
    }
}
