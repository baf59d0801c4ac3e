/*
 * Keeps the app's state in a flow that callers watch read-only, and changes it for the signed-copy
 * steps. The async methods start suspending work in the given scope. closeSignedCopy and
 * addSignedCopyFile change the state at once, each in one atomic update. addSignedCopyFile does
 * nothing until a signed copy is open.
 */
package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RentafenEngine(
    private val scope: CoroutineScope,
) {
    internal val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    fun openSignedCopyAsync() {
        scope.launch { openSignedCopy() }
    }

    fun refreshAsync() {
        scope.launch {
            refresh()
            // loadWallet runs only after refresh returns, in the same coroutine.
            loadWallet()
        }
    }

    fun closeSignedCopy() {
        _state.update { it.copy(signedCopy = null) }
    }

    // --- Your signed copy ---------------------------------------------------

    fun scanSignedPage(camera: CameraAccess = CameraAccess.GRANTED) =
        openScan(ScanKind.DOCUMENT, camera)

    // Adds a PDF or a photo of one page to the open signed copy. The file's type is
    // read from its bytes; a file that cannot be taken leaves a message on the copy.

    fun addSignedCopyFile(bytes: ByteArray) = _state.update {
        // With no open copy the state comes back unchanged, so the file is dropped without a
        // message.
        val sc = it.signedCopy ?: return@update it
        val kind = passportFileType(bytes)
        val refusal: String? = when {
            kind == null -> "Only a PDF, or a photo of each page, can be added."
            // The first matching refusal wins, so a 15,000-byte photo fails here before the page
            // count is checked.
            kind != "pdf" && bytes.size < 20_480 ->
                "That photo is too small to read. Take it again, closer, in good light."
            kind != "pdf" && sc.pdf != null ->
                "You have added the signed PDF already. Send it, or close and start again with photos."
            kind != "pdf" && sc.pages.size >= 12 ->
                "That is as many pages as we can take here. Email the rest to us."
            // The 10,485,760-byte cap counts the earlier pages plus the new photo. The check above
            // has already refused any photo when a PDF exists, so the PDF adds 0 here.
            kind != "pdf" && sc.pages.sumOf { p -> p.size } + (sc.pdf?.size ?: 0) + bytes.size > 10_485_760 ->
                "Those photos are too large to send here. Please email the signed copy to us."
            kind == "pdf" && bytes.size > 10_485_760 ->
                "That PDF is over 10 MB. Please email it to us instead."
            else -> null
        }
        when {
            // A refusal keeps the files already added and only sets the message and the error
            // flag.
            refusal != null -> it.copy(signedCopy = sc.copy(needReview = refusal, error = true))
            // A PDF replaces any photo pages and clears an earlier message.
            kind == "pdf" -> it.copy(
                signedCopy = sc.copy(pdf = bytes, pages = emptyList(), needReview = null, error = false, attention = false),
            )
            else -> it.copy(
                signedCopy = sc.copy(pages = sc.pages + bytes, needReview = null, error = false, attention = false),
            )
        }
    }

}
