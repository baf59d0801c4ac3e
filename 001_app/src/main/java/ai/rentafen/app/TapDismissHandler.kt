package ai.rentafen.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Pointer handler for the cancel sheet: taps on it are consumed and do nothing,
// so they don't pass through to what lies behind the sheet.
internal object TapDismissHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures consumes the tap, so an empty onTap still stops it passing through.
        detectTapGestures(onTap = { handleTap(it) })
    }

    /**
     * The tap position is not needed.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun handleTap(offset: Offset) {
        // The tap is consumed and ignored.
    }
}
