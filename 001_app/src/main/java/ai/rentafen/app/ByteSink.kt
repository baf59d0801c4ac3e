package ai.rentafen.app

/**
 * Growable byte accumulator: capacity at least doubles when full, and
 * [bytes] returns an exact-sized copy.
 */
internal class ByteSink {
    private var buf = ByteArray(64 * 1024)
    var size = 0
        private set

    fun put(b: ByteArray) {
        if (size + b.size > buf.size) {
            // E.g. 64 KiB buffer holding 60 KiB, plus 10 KiB, grows to 128 KiB; one oversized put
            // grows to exactly fit.
            buf = buf.copyOf(maxOf(buf.size * 2, size + b.size))
        }
        b.copyInto(buf, size)
        size += b.size
    }

    /**
     * Returns a copy, so later puts do not alter it.
     */
    fun bytes(): ByteArray = buf.copyOf(size)
}
