/*
 * Holds the app's observable state in a state flow and runs server tool calls for passport upload
 * and agreement signing under the current session. Each suspend call reads the session and home
 * trip, calls api.tool, hands an unauthorised reply to signedOutBy, and otherwise writes a notice
 * and flags back into state before returning the latest snapshot. A successful passport upload
 * then reloads the wallet and refreshes, in that order, before the review prompt. Without a
 * session, calls return at once without contacting the server.
 */
package ai.rentafen.app

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RentafenEngine(
    private val api: RentafenApi,
    private val scope: CoroutineScope,
) {
    /**
     * Changes go through update, which applies each change atomically, so concurrent coroutines do
     * not overwrite each other's fields.
     */
    private val _state = MutableStateFlow(AppState())
    private var session: Session? = null

    // Whether the most recent passport upload was accepted by the server.
    @Volatile
    private var lastPassportUploadOk: Boolean = false

    @OptIn(ExperimentalEncodingApi::class)
    suspend fun uploadPassport(image: ByteArray, travellerIndex: Int = 0): AppState {
        val s = session ?: return _state.value
        val type = passportFileType(image)
        // Reject unusable files locally before anything is sent.
        val refusal = when {
            type == null -> "That file cannot be used. Take a photo of the passport photo page, or use a PDF."
            // Bounds are in bytes: 20480 is 20 KiB and 10485760 is 10 MiB, so a 15000-byte photo
            // is refused as too small.
            image.size < 20480 -> "That photo is too small to read. Try again closer, in good light."
            image.size > 10485760 -> "That file is over 10 MB. Try a photo instead."
            else -> null
        }
        if (refusal != null) {
            _state.update { it.copy(notice = refusal) }
            return _state.value
        }
        // Runs only after the file passes, so a bad file is reported even when there is no trip.
        val trip = _state.value.homeTrip?.id ?: run {
            _state.update { it.copy(notice = "Passports are added for a trip. Once you have one, scan it here.") }
            return _state.value
        }
        _state.update { it.copy(passportUploading = true, notice = null, passportTraveller = travellerIndex) }
        val args = buildJsonObject {
            put("trip_id", trip)
            // Only positive indexes are sent, so the default traveller 0 leaves the key out.
            if (travellerIndex > 0) put("traveller_index", travellerIndex)
            put("content_base64", Base64.encode(image))
        }
        val r = api.tool("upload_passport", args, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        _state.update {
            it.copy(
                offline = r.offline,
                passportUploading = false,
                notice = if (r.ok) {
                    // A server-supplied tell_client message takes precedence over the default
                    // text.
                    str(r.result, "tell_client") ?: "Stored safely."
                } else if (r.offline) {
                    "No connection. Nothing was sent; try again when you are back online."
                } else {
                    // Capitalises only the first character, so "file unreadable" becomes "File
                    // unreadable".
                    r.error().replaceFirstChar { c -> c.uppercase() }
                },
            )
        }
        lastPassportUploadOk = r.ok
        // On failure the method returns before the wallet reload, refresh and review prompt.
        if (!r.ok) return _state.value
        loadWallet()
        refresh()
        reviewMoment("passport_added")
        return _state.value
    }

    fun uploadPassportAsync(image: ByteArray) {
        // The returned state is discarded, so callers see the outcome only through the state flow;
        // the default traveller index 0 is always used.
        scope.launch { uploadPassport(image) }
    }

    suspend fun signingLink(): String? {
        val s = session ?: return null
        val trip = _state.value.homeTrip?.id
        val r = api.tool(
            "get_signing_link",
            buildJsonObject { trip?.let { put("trip_id", it) } },
            s,
        )
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return null
        }
        // A link is taken only from an ok reply, so a failed call always yields null.
        val link = if (r.ok) str(r.result, "link") else null
        _state.update { st ->
            st.copy(
                notice = if (link != null) {
                    null
                } else if (r.ok) {
                    // An ok reply without a link shows the server's tell_client text or the
                    // fallback.
                    str(r.result, "tell_client") ?: "We will send the agreement to you directly once it is ready."
                } else {
                    r.error()
                },
                // Opening the signing link counts as having read the agreement for this trip.
                agreementRead = if (link != null && trip != null) st.agreementRead + trip else st.agreementRead,
            )
        }
        return link
    }

    suspend fun openSignedCopy(): AppState {
        // Resets signedCopy to a fresh SignedCopyState and clears the notice without calling the
        // server.
        _state.update { it.copy(notice = null, signedCopy = SignedCopyState()) }
        return _state.value
    }
}
