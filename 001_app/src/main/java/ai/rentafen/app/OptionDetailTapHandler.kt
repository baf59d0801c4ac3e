package ai.rentafen.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer input handler for the option detail sheet that detects taps and does
 * nothing with them.
 */
object OptionDetailTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The empty onTap still lets detectTapGestures consume taps, keeping them from handlers
        // beneath.
        detectTapGestures(onTap = {})  // taps are detected but ignored
    }
}
