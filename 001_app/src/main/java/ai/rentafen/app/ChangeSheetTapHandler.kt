package ai.rentafen.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Detects taps on the change sheet and does nothing with them, so they are swallowed here
 * instead of reaching what lies beneath.
 */
internal object ChangeSheetTapHandler : PointerInputEventHandler {
    /**
     * The empty onTap still lets the detector consume each tap, keeping it from the content
     * underneath.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures(onTap = {})
}
