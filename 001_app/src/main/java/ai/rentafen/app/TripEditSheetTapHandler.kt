package ai.rentafen.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Pointer handler for the edit-trip sheet overlay: taps are detected and consumed, doing nothing.
internal val editTripSheetTapHandler = PointerInputEventHandler { detectTapGestures { } }
