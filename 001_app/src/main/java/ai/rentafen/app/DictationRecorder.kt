package ai.rentafen.app

/**
 * Records one short utterance and hands back encoded audio.
 *
 * [start] completes asynchronously: [onReady] reports whether the microphone
 * is now live. [stop] delivers the audio bytes; [cancel] discards without
 * delivering anything.
 */
interface DictationRecorder {
    /** True when this build can record at all. */
    val available: Boolean

    /** Begin recording; [onReady] reports whether the microphone is live. */
    fun start(onLevel: (Float) -> Unit, onReady: (Boolean) -> Unit)

    /** End the utterance and deliver its audio. */
    fun stop(onAudio: (ByteArray?) -> Unit)

    /** Drop the utterance without delivering. */
    fun cancel()
}
