package ai.rentafen.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Detects taps and does nothing with them, so they are consumed here. */
internal object TapPointerInputHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Passing an onTap, even an empty one, makes taps get consumed here.
        detectTapGestures(onTap = {})
    }
}
