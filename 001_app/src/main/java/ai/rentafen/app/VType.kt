package ai.rentafen.app

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * The type system: a serif and a sans family. Serif figures get lnum+tnum so digits align.
 * Line height is trimmed via LineHeightStyle.
 */
@Immutable
data class VType(val serif: FontFamily, val sans: FontFamily) {
    /**
     * Centre alignment with Trim.None keeps the full line-height padding above the first line and
     * below the last, split evenly around the glyphs.
     */
    private val tight = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None)

    /**
     * Line height is 1.15 × size, so 20.sp gives 23.sp. tnum keeps every figure the same width so
     * columns of numbers line up.
     */
    fun serif(size: TextUnit, color: Color = V.t1) = TextStyle(
        fontFamily = serif, fontSize = size, lineHeight = size * 1.15f,
        fontFeatureSettings = "lnum, tnum", color = color, lineHeightStyle = tight,
    )

    /**
     * lh multiplies size to give the line height: 14.sp at the 1.45 default gives 20.3.sp.
     */
    fun sans(
        size: TextUnit,
        color: Color = V.t1,
        weight: FontWeight = FontWeight.Normal,
        lh: Float = 1.45f,
        // lh under the other names the screens pass it by; tracking is letter spacing in sp.
        lineHeight: Float = lh, lineHeightMul: Float = lineHeight, lineHeightMultiplier: Float = lineHeightMul,
        tracking: Float = 0f,
    ) = TextStyle(
        fontFamily = sans, fontSize = size, fontWeight = weight,
        lineHeight = size * lineHeightMultiplier, color = color, lineHeightStyle = tight,
        letterSpacing = tracking.sp,
    )

    /** Monospaced figures and labels, letter-spaced by [tracking] sp. */
    fun mono(size: TextUnit, color: Color = V.t1, tracking: Float = 0f) = TextStyle(
        fontFamily = FontFamily.Monospace, fontSize = size, color = color,
        letterSpacing = tracking.sp, lineHeightStyle = tight,
    )

    /** Eyebrow micro-label: small medium-weight sans with letterspacing. */
    fun eyebrow(color: Color = V.t3) = TextStyle(
        fontFamily = sans, fontSize = 11.sp, fontWeight = FontWeight.Medium,
        letterSpacing = .09.em, color = color, lineHeight = 14.sp, lineHeightStyle = tight,
    )
}
