package ai.rentafen.app

import androidx.compose.ui.graphics.ImageBitmap

/** A parsed document the viewer can render page-by-page. Decoupled from the platform renderer. */
interface PdfHandle {
    val pageCount: Int
    fun pageSize(index: Int): Pair<Float, Float>
    /**
     * Returns null when no bitmap is produced for this page.
     */
    fun render(index: Int, widthPx: Int): ImageBitmap?
    fun close()
}
