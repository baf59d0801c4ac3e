/*
 * Draws the scan screen's small vector glyphs and its centered explanation text, using only
 * Compose Canvas lines and Text. Glyph geometry is given as fractions of the canvas size. Stroke
 * widths are in dp converted to pixels, so shapes scale with both size and screen density. Each
 * ScanKind maps to a short noun phrase.
 */
package ai.rentafen.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun CloseGlyph() {
    Canvas(Modifier.size(18.dp)) {
        // Both strokes run between the 25% and 75% points, giving an X inset a quarter from each
        // edge; on the 18dp canvas it spans 4.5dp to 13.5dp.
        val w = size.width; val h = size.height; val s = 1.1.dp.toPx()
        drawLine(Color.White.copy(alpha = 0.85f), Offset(w * 0.25f, h * 0.25f), Offset(w * 0.75f, h * 0.75f), s)
        drawLine(Color.White.copy(alpha = 0.85f), Offset(w * 0.75f, h * 0.25f), Offset(w * 0.25f, h * 0.75f), s)
    }
}

// Flashlight outline, drawn brighter while the torch is on.
@Composable
private fun TorchGlyph(on: Boolean) {
    Canvas(Modifier.size(20.dp)) {
        val w = size.width; val h = size.height; val s = 1.1.dp.toPx()
        val c = if (on) CoolWhite else Color.White.copy(alpha = 0.75f)
        // The body rectangle spans 36% to 64% of the width (bx to bx + bw) and 30% to 66% of the
        // height; the stem and base bar below start at its bottom edge.
        val bx = w * 0.36f;  val bw = w * 0.28f; val bt = h * 0.30f; val bb = h * 0.66f
        drawLine(c, Offset(bx, bt), Offset(bx, bb), s)
        drawLine(c, Offset(bx + bw, bt), Offset(bx + bw, bb), s)
        drawLine(c, Offset(bx, bb), Offset(bx + bw, bb), s)
        drawLine(c, Offset(bx, bt), Offset(bx + bw, bt), s)
        drawLine(c, Offset(w * 0.5f, h * 0.66f), Offset(w * 0.5f, h * 0.86f), 1.2.dp.toPx())
        drawLine(c, Offset(w * 0.3f, h * 0.86f), Offset(w * 0.7f, h * 0.86f), 1.2.dp.toPx())
    }
}

/**
 * The when has no else branch, so adding a ScanKind value breaks compilation until it is mapped
 * here.
 */
private fun what(k: ScanKind): String = when (k) {
    ScanKind.ROOM -> "context"
    ScanKind.FIT_FACE -> "proportions"
    ScanKind.FIT_FULL -> "silhouette"
    ScanKind.ITEM -> "item card record"
    ScanKind.LABEL -> "fragrance dossier"
}

@Composable private fun Explain(title: String, body: String) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
    ) {
        // The title is uppercased here, so callers may pass it in any case.
        Text(title.uppercase(), style = SAN(13f, 0.22f, FontWeight.Medium))
        VGap(12)
        // maxLines = 3 caps the body text, and anything beyond three lines is cut off.
        Text(body, style = RENTAFEN_SERIF_BODY, color = ParchmentDim,
            textAlign = TextAlign.Center, maxLines = 3)
    }
}
