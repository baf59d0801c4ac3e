package ai.rentafen.app

import kotlin.ranges.coerceIn

/**
 * The pure rules the dictation control obeys: numbers, strings and pure functions only.
 */
object DictationRules {

    /** The shortest recording, in milliseconds. */
    const val MIN_RECORDING_MS = 2_000L

    /** The longest recording, in milliseconds. */
    const val MAX_RECORDING_MS = 180_000L

    // -- The notes shown to the user. Each is a complete sentence.

    /** Shown when the microphone is off for this app. */
    const val MIC_OFF = "The microphone is off for this app. You can type instead."

    /** Shown when no speech was caught. */
    const val NOT_CAUGHT = "We didn’t catch that. Try again, or type it."

    /** Shown for any other failure. */
    const val FAILED = "That didn’t come through. Try again, or type it."

    /** How long one of these notes stays on screen, in milliseconds. */
    const val NOTE_MS = 4_000L

    /** The size of the visible microphone, in dp. */
    const val MIC_DP = 36f

    /** The space the microphone occupies in the row, in dp. */
    const val MIC_SLOT_DP = 44f

    /** The space between the microphone and the send button, in dp. */
    const val MIC_SEND_GAP_DP = 8f

    /** Smooths the live level: mixes the previous value with the new one, clamped to 0..1. */
    fun smooth(previous: Float, raw: Float): Float =
        (previous * 0.6f) + (raw.coerceIn(0f, 1f) * 0.4f)

    /** How far the halo expands at a given level, from 1 up to 1.2. */
    fun haloScale(level: Float): Float = 1f + (0.2f * level.coerceIn(0f, 1f))

    /** How tall one live bar stands at a given level. The floor keeps it off the baseline. */
    fun barScale(level: Float, k: Float): Float = 0.16f + (k * level.coerceIn(0f, 1f))

    /** Formats a length in seconds as minutes and seconds, e.g. 1:05. */
    fun clock(seconds: Int): String =
        "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
}
