package ai.rentafen.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Excerpt: this file shows part of the RentafenEngine class, the part that opens and loads the
// electronic-signing flow for a trip. The members this part uses, declared elsewhere in the class:
//   private fun signedOutBy(msg: String)
//   suspend fun enrolSigningKey(): SigningKeyStatus
//   private fun esignIs(f: (EsignState) -> EsignState)
//   private fun esignRefused(trip: String?, reason: String, tell: String?, status: String? = null): EsignState
//   private suspend fun fetchDocument(source: DocumentSource.Server, title: String): DocumentViewerState
class RentafenEngine(
    private val api: RentafenApi,
) {

    internal val _state: MutableStateFlow<AppState>

    private var session: Session? = null

    // The enrolled signing key, or null when this phone has not enrolled one.
    private var signingKey: DeviceSigningKey? = null

    // Bumped on every open, so a slow load from an earlier open is not applied.
    @Volatile
    private var esignRun = 0

    // The electronic signing flow for a trip, the home trip when none is given. It opens in place
    // and loads its state:
    //
    //     BEGIN (app_esign_state + app_esign_begin)  ->  READ
    suspend fun openEsign(tripId: String? = null): AppState {
        esignRun++
        val run = esignRun
        // The trip may still be null when there is no home trip; the request then carries no
        // trip_id.
        val trip = tripId ?: _state.value.homeTrip?.id
        // Dropping any open document and starting a fresh EsignState lets the check after the load
        // tell a close (esign set to null) from a flow still open.
        _state.update { it.copy(document = null, esign = EsignState(tripId = trip)) }

        // retryKey = true allows a single re-enrolment and re-ask inside this load.
        val next = loadEsign(trip, retryKey = true)
        // A newer open, or a flow closed meanwhile, makes this result stale.
        if (run != esignRun || _state.value.esign == null) return _state.value
        _state.update { it.copy(esign = next) }
        return _state.value
    }

    /** Load the trip's signing state and, when a signature is open, the contract itself.
     *  Returns the next EsignState to show. When the API names `no_device_key` and this phone
     *  holds a key, the key is enrolled again and the API asked once more. */
    private suspend fun loadEsign(tripId: String?, retryKey: Boolean): EsignState {
        val tok = session ?: return esignRefused(tripId, "signed_out", "Sign in again to sign the contract.")

        val args = buildJsonObject { if (tripId != null) put("trip_id", tripId) }
        var call = api.tool("app_esign_state", args, tok)
        if (call.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Tandem email to sign in again.")
            return esignRefused(tripId, "signed_out", "Your session ended. Sign in again.")
        }

        val status = call.result.str("status")
        // Finished statuses are checked before app_esign_begin, so a completed signature is never
        // started again.
        if (call.ok && status in ESIGN_DONE_STATUSES) {
            // Already finished: show the result instead of beginning again.
            return EsignState(
                tripId = tripId,
                stage = EsignStage.RESULT,
                status = status,
                title = esignResultTitle(status),
                line = call.result.str("tell_client"),
            )
        }

        call = api.tool("app_esign_begin", args, tok)
        if (call.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Tandem email to sign in again.")
            return esignRefused(tripId, "signed_out", "Your session ended. Sign in again.")
        }

        // The API wants an emailed code before it shows any document.
        if (!call.ok && isStepUpRequired(call)) {
            // The flag lives on the app state as well, outside the esign flow, so it survives this
            // refusal.
            _state.update { it.copy(stepUpRequired = true) }
            return esignRefused(
                tripId, "step_up",
                "For your security we email you a short code before showing your documents.",
            )
        }

        if (!call.ok) {
            val reason = if (call.offline) "offline" else "error"
            val line = if (call.offline)
                "No connection. Nothing was sent; try again when you are back online."
            else call.error().replaceFirstChar { it.uppercase() }
            return esignRefused(tripId, reason, line)
        }

        val r = call.result
        if (r.bool("available") != true) {
            // The API has no key for this device: enrol again, then re-ask once.
            if (r.str("reason") == "no_device_key" && retryKey && signingKey != null) {
                val made = enrolSigningKey()
                // Passing retryKey = false stops a second no_device_key from enrolling again, so
                // this recursion happens at most once.
                if (made == SigningKeyStatus.REGISTERED) return loadEsign(tripId, retryKey = false)
                // Enrolment needs a screen lock.
                if (made == SigningKeyStatus.NO_SCREEN_LOCK) return esignRefused(
                    tripId, "no_screen_lock",
                    "To sign here, this phone needs a screen lock (a PIN, pattern, password or passcode). Set one in the phone's settings and open this again, or choose the paper copy.",
                )
            }
            // Reached as well when no key is held, the retry is spent, or enrolment returned any
            // other status; the API's own reason is shown.
            val reason = r.str("reason") ?: "unavailable"
            docLog("esign refused in place reason=$reason")
            return esignRefused(tripId, reason, r.str("tell_client"))
        }
        val id = r.str("signature_id") ?: return esignRefused(tripId, "error", null)
        // A missing key_id is refused as no_device_key, but without the re-enrolment retry above.
        val keyId = r.str("key_id") ?: return esignRefused(tripId, "no_device_key", null)
        val sha = r.str("pdf_sha256") ?: return esignRefused(tripId, "error", null)
        // A missing or non-numeric page_count gives 0; esignPages then marks the bottom reached
        // from the first page shown.
        val pages = (r["page_count"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
        val consent = r.str("consent_text") ?: return esignRefused(tripId, "error", null)
        val consentSha = r.str("consent_sha256") ?: return esignRefused(tripId, "error", null)

        // The consent the API sent must hash to the digest it sent next to the text, or refuse.
        val begin = EsignBegin(id, keyId, sha, pages, consent, consentSha)
        val local = consent.encodeToByteArray().sha256Hex()
        // Any mismatch refuses the flow, even if the contract itself would match.
        if (local != begin.consentSha256) {
            return esignRefused(tripId, "changed", "Something did not match. Close this and open it again.")
        }

        // Fetch the agreement and check that its bytes hash to the pdf_sha256 begin returned.
        val source = DocumentSource.Server("agreement", tripId)
        val title = documentTitle("agreement")
        val doc = fetchDocument(source, title)
        // When the fetch gives no PDF and no reason, the refusal reason is not_ready.
        val bytes = doc.pdf ?: return esignRefused(tripId, doc.reason ?: "not_ready", doc.line)
        if (bytes.sha256Hex() != begin.pdfSha256) {
            docLog("esign pdf hash mismatch")
            return esignRefused(tripId, "changed", "The contract changed while it was opening. Close this and open it again.")
        }
        docLog("esign opened pages=${begin.pageCount} resumed=${r.bool("resumed") == true}")
        // The contract opens for reading with the exact bytes that were checked.
        return EsignState(
            tripId = tripId,
            stage = EsignStage.READ,
            begin = begin,
            pdf = bytes,
            specimen = doc.specimen,
        )
    }

    // A page of the open agreement is on screen.
    fun esignPages(n: Int) = esignIs { s ->
        s.copy(
            maxPage = maxOf(s.maxPage, n),
            bottomReached = s.bottomReached || s.begin == null || n >= s.begin.pageCount,
        )
    }
}
