package ai.rentafen.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Swallows taps with an empty handler.
private suspend fun PointerInputScope.accountSheetTapHandler() {
        // detectTapGestures keeps suspending while the pointer input is active.
        detectTapGestures(onTap = { })
}
