package ai.rentafen.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// Double-tap toggles between 2.5× zoom and fit; zooming back out also resets the pan.
// Only double taps are handled.
private suspend fun PointerInputScope.detectDoubleTapZoom(
    scale: MutableFloatState,
    pan: MutableState<Offset>,
) {
    detectTapGestures(onDoubleTap = {
        if (scale.floatValue > 1f) {
            // The pan is cleared so the fitted page isn't left offset.
            scale.floatValue = 1f; pan.value = Offset.Zero
        } else {
            scale.floatValue = 2.5f
        }
    })
}
