package ai.rentafen.app

import androidx.compose.ui.graphics.ImageBitmap

// Renders page `i` at twice the card width, capped at 2400 px.
// Returns null when rendering fails.
internal fun renderPageImage(
    handle: PdfHandle,
    i: Int,
    pageW: Int,
): ImageBitmap? = runCatching { handle.render(i, (pageW * 2).coerceAtMost(2400)) }.getOrNull()
