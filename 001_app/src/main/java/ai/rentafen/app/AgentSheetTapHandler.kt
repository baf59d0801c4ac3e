/*
 * Consumes tap gestures with an empty handler, so taps do nothing here.
 */
package ai.rentafen.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.agentSheetTapHandler() {
    detectTapGestures { /* swallow */ }
}
