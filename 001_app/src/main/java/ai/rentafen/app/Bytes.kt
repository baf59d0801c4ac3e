/*
 * Growable byte buffer; toArray returns only the size bytes written so far.
 */
package ai.rentafen.app

private class Bytes {
    private var b = ByteArray(1024)
    var size = 0
        private set
    fun add(x: Int) {
        if (size == b.size) b = b.copyOf(b.size * 2)
        b[size++] = x.toByte()
    }
    fun add(x: ByteArray) { for (v in x) add(v.toInt()) }
    /**
     * Writes v big-endian: 0x01020304 adds 01, 02, 03, 04.
     */
    fun be32(v: Int) { add(v ushr 24); add(v ushr 16); add(v ushr 8); add(v) }
    fun toArray() = b.copyOf(size)
}
