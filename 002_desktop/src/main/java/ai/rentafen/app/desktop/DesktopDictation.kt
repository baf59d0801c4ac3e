/*
 * Records the platform microphone into an in-memory PCM buffer and hands it back as WAV. start
 * opens a capture line and launches a daemon thread that reads chunks while live is set, appending
 * each under the buffer's lock and reporting its level; stop and cancel both end capture through
 * halt, then stop wraps the bytes and cancel discards them.
 */
package ai.rentafen.app.desktop

import ai.rentafen.app.DictationRecorder
import ai.rentafen.app.Wav
import java.io.ByteArrayOutputStream
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

/**
 * [DictationRecorder] over the platform microphone: 16 kHz mono 16-bit PCM, handed back as WAV on stop.
 */
class DesktopDictation : DictationRecorder {
    /**
     * Signed little-endian samples: 16,000 samples × 2 bytes = 32,000 bytes a second.
     */
    private val format = AudioFormat(16_000f, 16, 1, true, /* bigEndian = */ false)
    private val info = DataLine.Info(TargetDataLine::class.java, format)

    @Volatile private var line: TargetDataLine? = null
    @Volatile private var live = false
    private var thread: Thread? = null
    private val pcm = ByteArrayOutputStream()

    /** true when the host has a capture line for this format. */
    override val available: Boolean
        get() = runCatching { AudioSystem.isLineSupported(info) }.getOrDefault(false)

    override fun start(onLevel: (Float) -> Unit, onReady: (Boolean) -> Unit) {
        val l = runCatching {
            (AudioSystem.getLine(info) as TargetDataLine).apply {
                open(format); start()
            }
        }.getOrNull()
        // If the line cannot be opened, only onReady(false) is called and the fields stay
        // unchanged.
        if (l == null) { onReady(false); return }
        // Cleared before the reader starts, so a new take never includes earlier audio.
        pcm.reset()
        line = l
        live = true
        thread = Thread({
            val buf = ByteArray(1600) // 50 ms at 16 kHz mono s16
            while (live) {
                val n = l.read(buf, 0, buf.size)
                if (n > 0) {
                    synchronized(pcm) { pcm.write(buf, 0, n) }
                    onLevel(Wav.level(buf, n))
                }
            }
        }, "rentafen-dictation").apply { isDaemon = true; start() }
        onReady(true)
    }

    private fun halt() {
        // The reader sees this only after its current blocking read returns, hence the bounded
        // join.
        live = false
        runCatching { thread?.join(500) }
        thread = null
        line?.let { runCatching { it.stop() }; runCatching { it.close() } }
        line = null
    }

    override fun stop(onAudio: (ByteArray?) -> Unit) {
        halt()
        // Copy and reset under the writer's lock, so no chunk is written between them.
        val bytes = synchronized(pcm) { pcm.toByteArray().also { pcm.reset() } }
        // nothing captured: no file
        onAudio(if (bytes.isEmpty()) null else Wav.wrap(bytes))
    }

    override fun cancel() {
        halt()
        synchronized(pcm) { pcm.reset() }
    }
}
