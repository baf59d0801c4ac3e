package ai.rentafen.app

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The design system's literal values: corner radii, chrome heights, motion
 * curves and durations, and the theme colours.
 */
object V {

    // Corner radii.
    val rCard = 14.dp
    val rSheet = 22.dp
    val rPill = 30.dp

    // Chrome heights.
    val barHeight = 64.dp
    val dockHeight = 52.dp
    val dockGap = 10.dp

    // Motion: easing curves and durations.
    val ease = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)
    /**
     * Plain Int constants, so they can be used wherever a compile-time value is required.
     */
    const val MICRO = 240
    const val CARD_RISE = 420
    const val POP = 300
    const val PANEL_MORPH = 600
    const val EXPAND = 700
    /**
     * Symmetric ease-in-out, slow at both ends, unlike ease, which starts steeply and settles
     * slowly.
     */
    val scanEase = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)

    // Colours resolve through the current VColours palette.
    val ink: Color get() = VColours.current.ink
    /**
     * Getters rather than stored values: each read resolves VColours.current again, so colours
     * follow the Blue toggle and the day animation.
     */
    val s1: Color get() = VColours.current.s1
    val s2: Color get() = VColours.current.s2
    val s3: Color get() = VColours.current.s3
    val line: Color get() = VColours.current.line
    val line2: Color get() = VColours.current.line2
    val t1: Color get() = VColours.current.t1
    val t2: Color get() = VColours.current.t2
    val t3: Color get() = VColours.current.t3
    val voice: Color get() = VColours.current.voice
    val voiceSoft: Color get() = VColours.current.voiceSoft
    val signal: Color get() = VColours.current.signal
    val onVoice: Color get() = VColours.current.onVoice
    val scrim: Color get() = VColours.current.scrim
    val link: Color get() = VColours.current.link
    val well: Color get() = VColours.current.well

    // Weight follows the Blue toggle: Medium, or SemiBold when Blue is on.
    val currentWeight: FontWeight get() =
        if (VColours.blue) FontWeight.SemiBold else FontWeight.Medium
    // Chip title colour is ink at 0.72 alpha.
    val chip: Color get() = ink.copy(alpha = 0.72f)

    // The same tokens under the capitalised names many screens read. T4 has no level of its own
    // and reads as t3; ctaInk is the ink drawn on a t1 call to action. Each capitalised getter gets
    // its own JVM name, as it would otherwise clash with the lower-case one (getRCard, getT1, …).
    @get:JvmName("rCardAlias") val RCard get() = rCard
    @get:JvmName("rPillAlias") val RPill get() = rPill
    @get:JvmName("easeAlias") val Ease get() = ease
    @get:JvmName("inkAlias") val Ink get() = ink
    @get:JvmName("s1Alias") val S1 get() = s1
    @get:JvmName("s2Alias") val S2 get() = s2
    @get:JvmName("s3Alias") val S3 get() = s3
    @get:JvmName("lineAlias") val Line get() = line
    @get:JvmName("line2Alias") val Line2 get() = line2
    @get:JvmName("t1Alias") val T1 get() = t1
    @get:JvmName("t2Alias") val T2 get() = t2
    @get:JvmName("t3Alias") val T3 get() = t3
    val T4 get() = t3
    @get:JvmName("voiceAlias") val Voice get() = voice
    @get:JvmName("onVoiceAlias") val OnVoice get() = onVoice
    val ctaInk get() = ink
}
