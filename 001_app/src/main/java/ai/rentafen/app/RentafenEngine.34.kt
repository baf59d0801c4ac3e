package ai.rentafen.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RentafenEngine(
    private val api: RentafenApi = RentafenApi(),
) {

    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    private var session: Session? = null

    private var lastLinkKind: String? = null

    /** Where each document lives (get_document_link). Without a link, the
     *  notice says what the server told the client or why it failed. */
    suspend fun documentLink(kind: String): String? {
        // The pay link returns before lastLinkKind is set, so lastLinkKind keeps the previous
        // document kind.
        if (kind == "brokerage_fee_pay") return payLink()
        // Recorded even when there is no session and the call returns null.
        lastLinkKind = kind
        val s = session ?: return null
        // With no home trip, trip_id is left out of the request.
        val tripId = _state.value.homeTrip?.id
        val r = api.tool(
            "get_document_link",
            buildJsonObject { if (tripId != null) put("trip_id", tripId); put("kind", kind) },
            s,
        )
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Brightwater email to sign in again.")
            return null
        }
        val link = if (r.ok) r.result.str("link") else null
        // The notice is cleared whenever a link arrives. A successful reply without a link shows
        // tell_client or a default line, and a failed call shows the error.
        _state.update {
            it.copy(
                linkNotice = when {
                    link != null -> null
                    r.ok -> r.result.str("tell_client") ?: "We will send it to you directly once it is ready."
                    else -> r.error()
                },
            )
        }
        return link
    }

    // ── SIGNING (portal link, confirmation, or paper) ───────────────────────

    suspend fun signingRoute(): JsonObject? {
        val s = session ?: return null
        val tripId = _state.value.homeTrip?.id
        val r = api.tool(
            "get_signing_route",
            buildJsonObject { if (tripId != null) put("trip_id", tripId) },
            s,
        )
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Brightwater email to sign in again.")
            return null
        }
        if (!r.ok) {
            _state.update { it.copy(error = r.error()) }
            return null
        }
        return r.result
    }

    /** Open the managing agent's signing portal, then confirm the contract is
     *  signed. Null when there is no live portal (the notice explains why). */
    suspend fun portalLink(): String? {
        _state.update { it.copy(busy = true) }
        val route = signingRoute()
        val url = route?.str("portal_url")
        _state.update {
            it.copy(
                busy = false,
                error = when {
                    url != null -> null
                    // No portal URL: the server's tell_client wins, else the current fee notice
                    // stays as the error.
                    route != null -> route.str("tell_client") ?: it.feeNotice
                    else -> it.feeNotice
                },
            )
        }
        return url
    }

    /** Confirm the contract was signed in the portal. */
    suspend fun confirmPortalSigned(): AppState = signingWrite("confirm_portal_signed")

    /** Choose the paper signing path. */
    suspend fun choosePaper(): AppState = signingWrite("choose_paper_signing")

    private suspend fun signingWrite(tool: String): AppState {
        // Without a session, nothing is sent and busy is never set.
        val s = session ?: return _state.value
        val tripId = _state.value.homeTrip?.id
        _state.update { it.copy(busy = true) }
        val r = api.tool(tool, buildJsonObject { if (tripId != null) put("trip_id", tripId) }, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Brightwater email to sign in again.")
            return _state.value
        }
        // busy is cleared before refresh, so a failed write only shows the error.
        _state.update { it.copy(busy = false, error = if (r.ok) null else r.error()) }
        // After a successful write, the caller gets the refreshed state, not the pre-refresh one.
        if (r.ok) return refresh()
        return _state.value
    }

    /** Update the e-sign step — only while there is one; otherwise nothing changes. */
    private fun esignIs(f: (EsignState) -> EsignState) {
        // With no e-sign step, the state is left unchanged instead of creating one.
        _state.update { st -> st.esign?.let { st.copy(esign = f(it)) } ?: st }
    }

    /** The contract could not be signed — say why and offer the paper path. */
    private fun esignRefused(
        tripId: String?,
        reason: String?,
        tell: String?,
        status: String? = null,
    ): EsignState =
        EsignState(
            tripId = tripId,
            stage = EsignStage.REFUSED,
            refusalReason = reason,
            refusalTitle = esignRefusalTitle(reason),
            tellClient = tell ?: "Download or print the contract, sign it, then scan the signed copy back here.",
            commitmentEta = status,
        )

}
