/*
 * The four stages of one dictation, which always returns to IDLE.
 */
package ai.rentafen.app

/**
 * Every phase except IDLE counts as busy, and STARTING lasts until the recorder reports whether
 * the microphone is live.
 */
enum class DictationPhase { IDLE, STARTING, RECORDING, TRANSCRIBING }
