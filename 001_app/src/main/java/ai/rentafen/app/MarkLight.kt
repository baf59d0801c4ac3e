package ai.rentafen.app

import kotlin.ranges.coerceIn

/** The mark's light level and the lightness of the plane it sits on. */
object MarkLight {
    /** the lowest light a lit mark is drawn at on a dark ground. */
    const val MIN_LIT_ON_DARK = 0.70f

    /** the thinking floor: THINKING/STREAMING dim to this while the phone is moving; still, they
     *  render at full light. */
    const val THINKING_FLOOR = 0.78f

    /** The sheen's peak brightness. */
    const val SHEEN_PEAK = 0.20f

    /**
     * The light level for this frame: while [moving], THINKING/STREAMING render at
     * [THINKING_FLOOR]; every other state, and any non-moving frame, renders at full light.
     */
    fun level(state: MarkState, moving: Boolean): Float = when (state) {
        // These states ignore moving.
        MarkState.STILL, MarkState.IDLE, MarkState.ERROR -> 1f
        // A moving THINKING frame draws at 0.78.
        MarkState.THINKING, MarkState.STREAMING -> if (moving) THINKING_FLOOR else 1f
    }

    /** The plane's lightness: DARK = 0, LIGHT = 1, AUTO follows [dayFraction], clamped to 0..1. */
    fun lightness(tone: MarkTone, dayFraction: Float): Float = when (tone) {
        MarkTone.LIGHT -> 1f
        MarkTone.DARK -> 0f
        // A dayFraction of 1.3 gives 1, and -0.2 gives 0.
        MarkTone.AUTO -> dayFraction.coerceIn(0f, 1f)
    }
}
