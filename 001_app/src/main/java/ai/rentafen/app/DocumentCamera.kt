package ai.rentafen.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The in-app camera for document capture.
 */
interface DocumentCamera {
    /** Where camera permission stands. */
    fun access(): CameraAccess
    /**
     * Asks for camera permission; the outcome comes back through onResult rather than as a return
     * value.
     */
    fun requestAccess(onResult: (granted: Boolean) -> Unit)

    /** Whether this camera has a torch. */
    val hasTorch: Boolean get() = false

    /**
     * The live viewfinder. [torch] is whether the torch is on.
     */
    @Composable
    fun Preview(modifier: Modifier, torch: Boolean)

    /**
     * Take one still. The encoded bytes go to [onImage] on success, otherwise a plain-English
     * message goes to [onError].
     */
    fun capture(onImage: (ByteArray) -> Unit, onError: (String) -> Unit)

    /**
     * Whether the platform supports choosing a photo from the user's library. The matching
     * [choosePhoto] defaults to not-available.
     */
    val canChoosePhoto: Boolean get() = false

    /**
     * Let the operator pick a photo from their library to use as a document page, instead of one
     * taken live. Same delivery contract as [capture]: encoded image bytes or a plain-English
     * [onError].
     */
    fun choosePhoto(onImage: (ByteArray) -> Unit, onError: (String) -> Unit) {
        // The default still calls onError, so a caller that waits for either callback is never
        // left hanging when canChoosePhoto is false.
        onError("Choosing a photo is not available here.")
    }

    /**
     * The default does nothing and gives the caller no sign that anything opened.
     */
    fun openSettings() {}

    /** Whether [Preview] can show the live camera preview. */
    val previewLensed: Boolean get() = true
}
