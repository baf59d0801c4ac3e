package ai.rentafen.app

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import net.seq1.kit.ui.Seq1Tokens

/**
 * The full colour system for one theme.
 *
 * [ink] is the page background, [s1] … [s3] are raised surfaces, [line] / [line2] are
 * borders, [t1] … [t3] are text levels, [voice] / [voiceSoft] the accent, [onVoice] the
 * content drawn over the accent. [well] = sunken fill, transparent unless a palette sets it.
 */
@Immutable
data class VPalette(
    val ink: Color,
    val s1: Color,
    val s2: Color,
    val s3: Color,
    val line: Color,
    val line2: Color,
    val t1: Color,
    val t2: Color,
    val t3: Color,
    val voice: Color,
    val voiceSoft: Color,
    val signal: Color,
    val onVoice: Color,
    val scrim: Color,
    val link: Color,
    val well: Color = Color.Transparent,
) {
    /** Blends every colour toward [o] by the fraction [t]. */
    fun lerpTo(o: VPalette, t: Float) = VPalette(
        lerp(ink, o.ink, t), lerp(s1, o.s1, t), lerp(s2, o.s2, t), lerp(s3, o.s3, t),
        lerp(line, o.line, t), lerp(line2, o.line2, t),
        lerp(t1, o.t1, t), lerp(t2, o.t2, t), lerp(t3, o.t3, t),
        lerp(voice, o.voice, t), lerp(voiceSoft, o.voiceSoft, t), lerp(signal, o.signal, t),
        lerp(onVoice, o.onVoice, t), lerp(scrim, o.scrim, t), lerp(link, o.link, t),
        lerp(well, o.well, t),
    )

    /**
     * Night is declared first because Day and Blue read its fields while they are built. Companion
     * properties initialise in declaration order, so moving Night below them would leave it unset
     * when they read it.
     */
    companion object {
        /** The night palette; the blue variant is derived from it. */
        val night = VPalette(
            ink = Color(0xFF0F0F15), s1 = Color(0xFF15151B), s2 = Color(0xFF1C1C22), s3 = Color(0xFF25252C),
            line = Color(0x1AF8F9F9), line2 = Color(0x2EF8F9F9),
            t1 = Color(0xFFF8F9F9), t2 = Color(0xFFB4B4B2), t3 = Color(0xFF7C7C80),
            voice = Color(0xFF4879EF), voiceSoft = Color(0x334879EF), signal = Color(0xFFF7C41A),
            onVoice = Color(0xFFF8F9F9), scrim = Color(0xCC0F0F15), link = Color(0xFF8FB0FF),
        )

        /**
         * Standard day — structural surfaces and inks come from [Seq1Tokens]; the accent roles
         * (voice, voiceSoft, link) reuse the night accent.
         */
        private val DayTokens = Seq1Tokens.Colour.Studio.Day
        // Day leaves well at its transparent default, so lerpTo between Day and Blue fades the
        // well in; at t = 0.5 its alpha is about half of Blue's. link takes Night.voice rather
        // than Night.link.
        val day = VPalette(
            ink = DayTokens.page, s1 = DayTokens.panel, s2 = DayTokens.panel2, s3 = DayTokens.page2,
            line = DayTokens.border, line2 = DayTokens.hairMid,
            t1 = DayTokens.ink, t2 = DayTokens.textMuted, t3 = DayTokens.textDim,
            voice = night.voice, voiceSoft = night.voiceSoft, signal = DayTokens.amberText,
            onVoice = DayTokens.accentInk, scrim = DayTokens.scrim,
            link = night.voice,
        )

        /** Blue variant — the night palette with the voice axis drawn from the night text colour and a visible well. */
        val blue = night.copy(voice = night.t1, voiceSoft = Color(0x24F8F9F9), onVoice = night.ink, well = Color(0x1AF8F9F9))
    }
}
