/*
 * Packs bit fields into bytes in order: put emits a value's low bits lowest first, code emits them
 * highest first, and flush must come last to emit a partial byte.
 */
package ai.rentafen.app

/** LSB-first bit writer; [code] writes a value MSB-first. */
private class Bits(val out: Bytes) {
    private var acc = 0
    private var n = 0
    fun put(value: Int, count: Int) {
        repeat(count) { i ->
            acc = acc or (((value ushr i) and 1) shl n)
            if (++n == 8) {
                out.add(acc)
                acc = 0
                n = 0
            }
        }
    }

    fun code(value: Int, count: Int) {
        // For example, code(6, 3) on an empty byte puts bits 1, 1, 0, leaving acc at 3.
        for (i in count - 1 downTo 0) put((value ushr i) and 1, 1)
    }

    fun flush() {
        if (n > 0) {
            out.add(acc)
            acc = 0
            n = 0
        }
    }
}
