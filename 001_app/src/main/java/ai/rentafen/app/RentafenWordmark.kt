package ai.rentafen.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * The "rentafen" wordmark [Wordmark] draws and tints. The brand's own outline art is not in the
 * repository; this stand-in strokes the lower-case word in one monoline at the wordmark's
 * proportions (width 2.268 × height, baseline at WORDMARK_BASELINE of the height).
 */
object RentafenWordmark {
    val vector: ImageVector by lazy {
        ImageVector.Builder("rentafen", 227.dp, 100.dp, 227f, 100f).apply {
            addPath(
                pathData = addPathNodes(
                    "M6 37V75M6 52Q6 39 24 40" +                                   // r
                        "M34 56H52A9 15 0 1 0 50 67" +                             // e
                        "M62 37V75M62 50Q65 40 72 40Q80 40 80 50V75" +             // n
                        "M95 14V67Q95 75 104 74M88 40H104" +                       // t
                        "M134 37V75M134 56A8 15 0 1 0 118 56A8 15 0 1 0 134 56" +  // a
                        "M162 16Q152 10 150 24V75M143 40H160" +                    // f
                        "M174 56H192A9 15 0 1 0 190 67" +                          // e
                        "M202 37V75M202 50Q205 40 212 40Q220 40 220 50V75",        // n
                ),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 8f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Round,
            )
        }.build()
    }
}
