/*
 * Keeps the app's state in a StateFlow and runs the signed-copy flow: adding scanned pages,
 * previewing them and uploading them for the home trip. addScannedPages clears any earlier message
 * and adds pages until one is rejected. sendSignedCopy then encodes the PDF or page photos into an
 * upload_signed_copy tool call and maps the reply onto the panel. It returns the state unchanged
 * unless there is a session, a signed-copy panel and a home trip. An accepted upload closes the
 * panel and then calls refresh and loadWallet.
 */
package ai.rentafen.app

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RentafenEngine(
    private val api: RentafenApi,
    private val scope: CoroutineScope,
) {
    /**
     * Every change goes through update, so collectors of state see each step, such as the sending
     * flag before the reply arrives.
     */
    internal val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    /**
     * While this is null, sendSignedCopy returns without calling the server.
     */
    private var session: Session? = null

    /** Uploads the signed copy (the PDF if there is one, otherwise the page photos)
     *  for the home trip, then reports the outcome on the signed-copy panel. */
    @OptIn(ExperimentalEncodingApi::class)
    suspend fun sendSignedCopy(): AppState {
        val s = session ?: return _state.value
        val sc = _state.value.signedCopy ?: return _state.value
        val trip = _state.value.homeTrip?.id ?: return _state.value
        // The PDF takes priority: if both a PDF and photos exist, only the PDF is sent, as a
        // one-element list.
        val files = sc.pdf?.let { listOf(it) } ?: sc.pages
        if (files.isEmpty()) {
            _state.update { st ->
                st.copy(
                    signedCopy = sc.copy(
                        message = "Add a photo of each page, or the signed PDF.",
                        error = true,
                    )
                )
            }
            return _state.value
        }
        // The old message and error are cleared and sending is set before the network call, so the
        // panel shows progress rather than a stale error.
        _state.update { st ->
            st.copy(signedCopy = sc.copy(sending = true, message = null, error = false))
        }
        val args = buildJsonObject {
            put("trip_id", trip)
            put("files", buildJsonArray {
                files.forEach { f ->
                    add(buildJsonObject {
                        // Each file becomes one object holding its bytes as Base64 text, so three
                        // page photos give a files array of three objects.
                        put("content_base64", Base64.Default.encode(f))
                    })
                }
            })
        }
        val r = api.tool("upload_signed_copy", args, s)
        // On an unauthorised reply, signedOutBy handles the sign-out and the panel is left as it
        // is.
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // Both flags require an ok reply, and a missing "received" counts as not received.
        val received = r.ok && bool(r.result, "received") == true
        val rescan = r.ok && str(r.result, "state") == "needs_rescan"
        // The line is the server's tell_client text when the reply is ok (it may be null), fixed
        // text when offline, and r.error() otherwise.
        val line = if (r.ok) str(r.result, "tell_client")
        else if (r.offline) "No connection. Nothing was sent; try again when you are back online."
        else r.error()
        _state.update { st ->
            if (received) {
                // Accepted: close the signed-copy panel and show the server's line.
                st.copy(offline = false, notice = line, signedCopy = null)
            } else if (rescan) {
                // The server wants the pages scanned again: start over with no files.
                st.copy(
                    offline = false,
                    signedCopy = st.signedCopy?.copy(
                        emptyList(),
                        null,
                        false,
                        line ?: "Please scan the signed copy again.",
                        true,
                        true,
                    ),
                )
            } else {
                // Any other failure keeps the files, so the user can retry without adding them
                // again.
                st.copy(
                    offline = r.offline,
                    signedCopy = st.signedCopy?.copy(
                        sending = false,
                        message = line ?: "That did not go through. Try again.",
                        error = true,
                    ),
                )
            }
        }
        // These run only after the state update, so the accepted notice is already set.
        if (received) {
            refresh()
            loadWallet()
        }
        return _state.value
    }

    fun sendSignedCopyAsync() {
        // The returned state is discarded, so callers follow the outcome through state.
        scope.launch { sendSignedCopy() }
    }

    /** Adds scanned pages one by one, stopping at the first page that is rejected. */
    fun addScannedPages(pages: List<ByteArray>) {
        if (pages.isEmpty()) return
        // Error and rescan are reset first, so the check in the loop reacts only to pages added in
        // this call.
        _state.update { st ->
            st.signedCopy?.let {
                st.copy(signedCopy = it.copy(message = null, error = false, rescan = false))
            } ?: st
        }
        for (p in pages) {
            addSignedCopyFile(p)
            // A rejected page sets error on the panel, and the remaining pages are not added.
            if (_state.value.signedCopy?.error == true) return
        }
    }

    fun signedCopyNotice(msg: String) {
        _state.update { st ->
            st.signedCopy?.let {
                st.copy(signedCopy = it.copy(message = msg, error = true))
            } ?: st
        }
    }

    suspend fun previewSignedCopy(): AppState {
        val sc = _state.value.signedCopy ?: return _state.value
        // Photos are combined into a PDF only for this preview, and a null result leads to the
        // notice below.
        val pdf = sc.pdf ?: pdfFromJpegs(sc.pages)
        if (pdf == null) {
            signedCopyNotice("These photos cannot be previewed here. You can still send them.")
            return _state.value
        }
        return showDocument(DocumentSource.Local("Your signed copy", "signed-copy.pdf", pdf))
    }
}
