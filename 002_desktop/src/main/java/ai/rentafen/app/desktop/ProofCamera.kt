package ai.rentafen.app.desktop

import ai.rentafen.app.CameraAccess
import ai.rentafen.app.DocumentCamera
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Desktop test double for DocumentCamera.
 *
 * It grants camera access, draws a placeholder card as the preview and hands back a
 * specimen image for every capture or photo pick.
 */
class ProofCamera(
    @Volatile var accessNow: CameraAccess = CameraAccess.GRANTED,
) : DocumentCamera {

    override val hasTorch: Boolean = true

    /** Picking a photo returns the same specimen as a capture. */
    override val canChoosePhoto: Boolean = true

    override fun access(): CameraAccess = accessNow

    /**
     * Calls back at once and always with true, even after a test has set accessNow to a denied
     * value.
     */
    override fun requestAccess(onResult: (granted: Boolean) -> Unit) {
        // Grants access without prompting anyone.
        accessNow = CameraAccess.GRANTED
        onResult(true)
    }

    override fun capture(onImage: (ByteArray) -> Unit, onError: (String) -> Unit) {
        // Captures and photo picks share one count, bumped before the image is handed over.
        shots += 1
        onImage(specimenJpeg())
    }

    override fun choosePhoto(onImage: (ByteArray) -> Unit, onError: (String) -> Unit) {
        shots += 1
        onImage(specimenJpeg())
    }

    /** How many frames have been requested. */
    @Volatile
    var shots: Int = 0
        private set

    @Composable
    override fun Preview(modifier: Modifier, torch: Boolean) {
        Canvas(modifier) {
            // Dark gradient backdrop.
            drawRect(Brush.verticalGradient(listOf(Color(0xFF3A3128), Color(0xFF221C16))))
            // Drawn before the card, so only the backdrop is lightened.
            if (torch) drawRect(Color(0x22FFFFFF)) // A faint white wash stands in for the torch.

            // A card shape, slightly off-centre.
            val cardW = size.width * 0.80f
            // On a 1000×800 canvas the card is 800 wide and about 563 high.
            val cardH = cardW / 1.4204545f
            // Centred, then shifted right by 1% of the width and down by 1.5% of the height,
            // giving a corner at 110, 130.4 on that canvas.
            val cx = (size.width - cardW) / 2f + size.width * 0.01f
            val cy = (size.height - cardH) / 2f + size.height * 0.015f
            val f = Offset(cx, cy)

            drawRoundRect(Color(0xFFD9D4C7), f, Size(cardW, cardH), CornerRadius(cardW * 0.03f))

            // Portrait block.
            drawRect(
                Color(0xFFBDB6A6),
                Offset(f.x + cardW * 0.06f, f.y + cardH * 0.16f),
                Size(cardW * 0.26f, cardH * 0.48f),
            )
            // Detail lines.
            repeat(4) { i ->
                drawRect(
                    Color(0xFFBDB6A6),
                    Offset(f.x + cardW * 0.38f, f.y + cardH * (0.18f + i * 0.12f)),
                    Size(cardW * (0.50f - i * 0.06f), cardH * 0.04f),
                )
            }
            // A register strip and a number line.
            repeat(2) { i ->
                drawRect(
                    Color(0xFFA9A291),
                    Offset(f.x + cardW * 0.06f, f.y + cardH * (0.78f + i * 0.10f)),
                    Size(cardW * 0.88f, cardH * 0.05f),
                )
            }
        }
    }
}
