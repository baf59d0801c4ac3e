package ai.rentafen.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.TimeSource

/**
 * Ties the recorder, the transcription call, and the dictation phase together
 * for one composer.
 *
 * Recording begins only when the recorder reports it is live; until then the
 * phase is [DictationPhase.STARTING]. Every callback the recorder delivers is
 * relaunched on [scope] before it touches the state below.
 *
 * Transcription failures surface on the composer itself ([note]) for four
 * seconds.
 */
class DictationController(
    private val recorder: DictationRecorder,
    private val scope: CoroutineScope,
    private val transcribe: suspend (ByteArray) -> TranscribeResult,
    private val onText: (String) -> Unit,
    private val nowMs: () -> Long = TimeSource.Monotonic.markNow().let { origin ->
        { origin.elapsedNow().inWholeMilliseconds }
    },
) {
    var phase by mutableStateOf(DictationPhase.IDLE)
        private set
    var elapsedSeconds by mutableStateOf(0)
        private set
    var level by mutableStateOf(0f)
        internal set
    var note by mutableStateOf<String?>(null)
        private set
    val busy: Boolean get() = phase != DictationPhase.IDLE

    private var startedAt = 0L
    private var ticker: Job? = null
    private var noteJob: Job? = null

    /** Set by [cancel]; a pending [ready] or [finish] then ends without effect on the draft. */
    private var discard = false

    fun toggle() {
        when (phase) {
            DictationPhase.RECORDING -> stop()
            DictationPhase.IDLE -> start()
            else -> Unit // warming up or transcribing: ignore extra taps
        }
    }

    fun start() {
        if (phase != DictationPhase.IDLE) return
        // Clears any earlier error so it does not stay up during the new attempt.
        clearNote()
        discard = false
        level = 0f
        elapsedSeconds = 0
        phase = DictationPhase.STARTING
        recorder.start(
            onLevel = { raw ->
                scope.launch {
                    // A level that arrives after stop or cancel is dropped, so the meter stays at
                    // zero once recording ends.
                    if (phase == DictationPhase.RECORDING || phase == DictationPhase.STARTING) {
                        level = DictationRules.smooth(level, raw)
                    }
                }
            },
            onReady = { ok -> scope.launch { ready(ok) } },
        )
    }

    /** The recorder's verdict: the microphone is live, or it is not. */
    internal fun ready(ok: Boolean) {
        // Only a verdict that arrives while still warming up counts; a late or repeated one is
        // ignored.
        if (phase != DictationPhase.STARTING) return
        if (discard) {
            // The composer is gone: close whatever the recorder opened, silently.
            recorder.cancel()
            phase = DictationPhase.IDLE
            return
        }
        if (!ok) {
            phase = DictationPhase.IDLE
            say("The microphone is off for this app. You can type instead.")
            return
        }
        startedAt = nowMs()
        elapsedSeconds = 0
        phase = DictationPhase.RECORDING
        ticker = scope.launch {
            while (true) {
                delay(250)
                val ms = nowMs() - startedAt
                // Rounds down: 2,750 ms shows as 2 seconds.
                elapsedSeconds = (ms / 1000).toInt()
                // Recording is capped at three minutes.
                if (ms >= 180_000L) {
                    // stop() cancels this same ticker, and break ends the loop either way.
                    stop()
                    break
                }
            }
        }
    }

    fun stop() {
        if (phase != DictationPhase.RECORDING) return // ignore taps during transcription
        ticker?.cancel()
        level = 0f
        // Utterances shorter than two seconds are dropped.
        if (nowMs() - startedAt < 2000L) {
            recorder.cancel()
            phase = DictationPhase.IDLE
            return
        }
        phase = DictationPhase.TRANSCRIBING
        recorder.stop { audio -> scope.launch { finish(audio) } }
    }

    internal suspend fun finish(audio: ByteArray?) {
        if (phase != DictationPhase.TRANSCRIBING) return
        if (discard) {
            // The composer is gone; the draft must not change.
            phase = DictationPhase.IDLE
            return
        }
        val result = when {
            // Missing or empty audio skips the transcription call and is reported as nothing
            // heard.
            audio == null || audio.isEmpty() -> TranscribeResult.Empty
            else -> transcribe(audio)
        }
        // A cancel can arrive while transcribe is suspended, so the flag is checked again before
        // the result can reach the draft.
        if (discard) {
            phase = DictationPhase.IDLE
            return
        }
        when (result) {
            is TranscribeResult.Text -> {
                val text = result.text.trim()
                if (text.isEmpty()) say("We didn’t catch that. Try again, or type it.")
                else onText(text)
            }
            TranscribeResult.Empty ->
                say("We didn’t catch that. Try again, or type it.")
            TranscribeResult.Failed ->
                say("That didn’t come through. Try again, or type it.")
        }
        phase = DictationPhase.IDLE
    }

    /** Called when the composer is leaving the tree, including mid-warm-up. */
    fun cancel() {
        discard = true
        if (phase == DictationPhase.RECORDING) {
            ticker?.cancel()
            recorder.cancel()
            level = 0f
            phase = DictationPhase.IDLE
        }
        // STARTING is completed by ready(); TRANSCRIBING by finish().
    }

    fun clearNote() {
        noteJob?.cancel()
        note = null
    }

    private fun say(message: String) {
        noteJob?.cancel()
        note = message
        // A new note replaces the old one and restarts the four-second timer.
        noteJob = scope.launch {
            delay(4000L)
            note = null
        }
    }
}
