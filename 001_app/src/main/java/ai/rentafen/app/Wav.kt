package ai.rentafen.app

import kotlin.math.log10
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * Helpers for the capture path.
 *
 *  - Wav.wrap: wraps 16-bit signed PCM, mono, in a WAV container.
 *    The 44-byte header is written by hand.
 *  - Wav.level: the meter level from the same PCM — dBFS of the
 *    frame's RMS, mapped to 0..1.
 */
object Wav {
    const val RATE = 16_000
    const val LEVEL_FLOOR_DB = -55.0
    const val LEVEL_TOP_DB = -12.0

    /**
     * Wrap raw little-endian PCM16 in the canonical 44-byte
     * little-endian WAV header.
     */
    fun wrap(pcm: ByteArray, rate: Int = RATE): ByteArray {
        val bytesPerSample = 2 // PCM16
        val channels = 1 // mono
        // At the default 16000 Hz this is 32000 bytes per second.
        val byteRate = rate * channels * bytesPerSample
        val blockAlign = channels * bytesPerSample
        val dataLen = pcm.size
        val out = ByteArray(44 + dataLen)
        var p = 0
        fun u8(v: Int) { out[p++] = (v and 0xFF).toByte() }
        fun u16(v: Int) { u8(v); u8(v shr 8) }
        // Each byte keeps only the low 8 bits of the shifted value, so values are written
        // little-endian.
        fun u32(v: Int) { u8(v); u8(v shr 8); u8(v shr 16); u8(v shr 24) }
        "RIFF".forEach { u8(it.code) }; u32(36 + dataLen)
        "WAVE".forEach { u8(it.code) }
        "fmt ".forEach { u8(it.code) }; u32(16)
        u16(1) // PCM
        u16(channels); u32(rate); u32(byteRate); u16(blockAlign); u16(16)
        "data".forEach { u8(it.code) }; u32(dataLen)
        pcm.copyInto(out, 44)
        return out
    }

    /**
     * Level (0..1) of the first [len] bytes of signed 16-bit
     * little-endian PCM, normalised for a meter.
     */
    fun level(pcm: ByteArray, len: Int): Float {
        var sum = 0.0; var n = 0
        var i = 0
        // A trailing odd byte is ignored, and bytes beyond len are never read.
        while (i + 1 < len) {
            // The low byte is masked to unsigned and the high byte keeps its sign, which gives a
            // sample in -1..1.
            val v = ((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)).toShort() / 32768.0
            sum += v * v; n++; i += 2
        }
        if (n == 0) return 0f
        return levelFromRms(sqrt(sum / n))
    }

    fun levelFromRms(rms: Double): Float {
        // Zero RMS would make log10 return negative infinity, so silence maps straight to 0.
        if (rms <= 0) return 0f
        val db = 20.0 * log10(rms)
        // For example, RMS 0.1 is -20 dB, and (-20 + 55) / 43 gives about 0.81.
        return ((db - LEVEL_FLOOR_DB) / (LEVEL_TOP_DB - LEVEL_FLOOR_DB)).coerceIn(0.0, 1.0).toFloat()
    }
}
