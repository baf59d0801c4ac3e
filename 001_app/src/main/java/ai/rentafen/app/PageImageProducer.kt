/*
 * Renders page i on Dispatchers.Default and stores the bitmap, or null if rendering failed, in the
 * produced state.
 */
package ai.rentafen.app

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<ImageBitmap?>.producePageImage(
    handle: PdfHandle,
    i: Int,
    pageW: Int,
) {
    value = withContext(Dispatchers.Default) { renderPageImage(handle, i, pageW) }
}
