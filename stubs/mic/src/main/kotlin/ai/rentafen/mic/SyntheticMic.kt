// Stand-in for the microphone, a device these machines don't have: a Java Sound mixer whose one capture
// line delivers a synthetic voice in real time. Java Sound finds the provider through its service file
// (META-INF/services/javax.sound.sampled.spi.MixerProvider); it offers the mixer only while
// RENTAFEN_MIC=synthetic, so the app's own capture code (DesktopDictation) runs on it unchanged.
package ai.rentafen.mic

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine
import javax.sound.sampled.spi.MixerProvider
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class SyntheticMicProvider : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> =
        if (System.getenv("RENTAFEN_MIC") == "synthetic") arrayOf(SyntheticMicMixer.INFO) else emptyArray()

    override fun getMixer(info: Mixer.Info?): Mixer =
        if (info == SyntheticMicMixer.INFO && getMixerInfo().isNotEmpty()) SyntheticMicMixer
        else throw IllegalArgumentException("no such mixer: $info")
}

/** The mixer: no source lines, one target line (16-bit signed little-endian mono, any rate). */
object SyntheticMicMixer : Mixer {
    val INFO = object : Mixer.Info("Rentafen synthetic microphone", "Rentafen stand-in", "A synthetic voice", "1") {}
    private val FORMAT = AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED.toFloat(), 16, 1, 2,
        AudioSystem.NOT_SPECIFIED.toFloat(), false)
    val LINE_INFO = DataLine.Info(TargetDataLine::class.java, FORMAT)
    private var open = false

    override fun getMixerInfo() = INFO
    override fun getSourceLineInfo(): Array<Line.Info> = emptyArray()
    override fun getTargetLineInfo(): Array<Line.Info> = arrayOf(LINE_INFO)
    override fun getSourceLineInfo(info: Line.Info): Array<Line.Info> = emptyArray()
    override fun getTargetLineInfo(info: Line.Info): Array<Line.Info> =
        if (isLineSupported(info)) arrayOf(LINE_INFO) else emptyArray()
    override fun isLineSupported(info: Line.Info): Boolean = info.matches(LINE_INFO)
    override fun getLine(info: Line.Info): Line =
        if (isLineSupported(info)) SyntheticMicLine() else throw IllegalArgumentException("not supported: $info")
    override fun getMaxLines(info: Line.Info): Int = if (isLineSupported(info)) AudioSystem.NOT_SPECIFIED else 0
    override fun getSourceLines(): Array<Line> = emptyArray()
    /**
     * Returns no lines even while one is open, unlike Java Sound mixers, which list their open
     * target lines here.
     */
    override fun getTargetLines(): Array<Line> = emptyArray()
    override fun synchronize(lines: Array<Line>, maintainSync: Boolean) = throw IllegalArgumentException("no synchronization")
    override fun unsynchronize(lines: Array<Line>) {}
    override fun isSynchronizationSupported(lines: Array<Line>, maintainSync: Boolean) = false
    override fun getLineInfo() = Line.Info(Mixer::class.java)
    override fun open() { open = true }
    override fun close() { open = false }
    override fun isOpen() = open
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type) = false
    override fun getControl(control: Control.Type): Control = throw IllegalArgumentException("no controls")
    override fun addLineListener(listener: LineListener) {}
    override fun removeLineListener(listener: LineListener) {}
}

/**
 * The capture line. [read] paces itself to the sample rate, as a microphone does, and fills the buffer
 * with a voiced sound: a 110–140 Hz buzz with its harmonics, shaped into syllables about four a second.
 */
class SyntheticMicLine : TargetDataLine {
    private var format: AudioFormat? = null
    @Volatile private var open = false
    @Volatile private var running = false
    private var frames = 0L            // frames delivered since open
    private var startNs = 0L           // when the frames delivered since start began
    private var framesAtStart = 0L
    private var phase = 0.0

    /**
     * The buffer size is ignored: getBufferSize always reports a tenth of a second, 3200 bytes at
     * 16 kHz, where Java Sound lines take this request.
     */
    override fun open(format: AudioFormat, bufferSize: Int) = open(format)
    override fun open(format: AudioFormat) {
        require(format.encoding == AudioFormat.Encoding.PCM_SIGNED && format.sampleSizeInBits == 16 &&
            format.channels == 1 && !format.isBigEndian && format.sampleRate > 0) { "unsupported format $format" }
        this.format = format; frames = 0; open = true
    }
    override fun open() = open(AudioFormat(16_000f, 16, 1, true, false))
    override fun close() { running = false; open = false }
    override fun isOpen() = open
    override fun start() { startNs = System.nanoTime(); framesAtStart = frames; running = true }
    override fun stop() { running = false }
    override fun isRunning() = running
    override fun isActive() = running

    /**
     * An odd len is not refused; its last byte is left unfilled, where Java Sound's read throws
     * IllegalArgumentException.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val rate = format?.sampleRate ?: return 0
        var n = 0
        while (n + 2 <= len && running) {
            // Wait until this frame is due, so the line delivers no faster than real time.
            val dueNs = startNs + ((frames - framesAtStart) * 1_000_000_000.0 / rate).toLong()
            val wait = dueNs - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
            val s = sample(frames / rate.toDouble(), rate)
            b[off + n] = s.toByte(); b[off + n + 1] = (s shr 8).toByte()
            n += 2; frames++
        }
        return n
    }

    private fun sample(t: Double, rate: Float): Int {
        val f0 = 125 + 15 * sin(2 * PI * 0.7 * t)
        phase += 2 * PI * f0 / rate
        var v = 0.0
        for (k in 1..8) v += sin(k * phase) / k
        val syllable = 0.5 - 0.5 * cos(2 * PI * 4.0 * t)
        val breath = if ((t % 2.5) < 2.0) 1.0 else 0.0 // a pause after every two seconds
        return (v * syllable * breath * 6_000).toInt()
    }

    override fun drain() {}
    override fun flush() {}
    /**
     * Always 0, even while running, where Java Sound lines report the bytes readable without
     * blocking.
     */
    override fun available(): Int = 0
    override fun getFormat(): AudioFormat = format ?: AudioFormat(16_000f, 16, 1, true, false)
    override fun getBufferSize(): Int = ((format?.sampleRate ?: 16_000f) / 10).toInt() * 2
    override fun getFramePosition(): Int = frames.toInt()
    override fun getLongFramePosition(): Long = frames
    override fun getMicrosecondPosition(): Long = (frames * 1_000_000.0 / (format?.sampleRate ?: 16_000f)).toLong()
    override fun getLevel(): Float = AudioSystem.NOT_SPECIFIED.toFloat()
    override fun getLineInfo(): Line.Info = SyntheticMicMixer.LINE_INFO
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type) = false
    override fun getControl(control: Control.Type): Control = throw IllegalArgumentException("no controls")
    /**
     * Listeners are dropped, so no OPEN, CLOSE, START or STOP event is ever sent, unlike Java
     * Sound lines.
     */
    override fun addLineListener(listener: LineListener) {}
    override fun removeLineListener(listener: LineListener) {}
}
