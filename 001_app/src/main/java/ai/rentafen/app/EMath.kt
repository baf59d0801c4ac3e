package ai.rentafen.app

// Floor division and modulo: the quotient rounds toward negative infinity and the remainder takes
// the divisor's sign, unlike Kotlin's truncating `/` and `%` (sign follows the dividend).
internal object EMath {
    fun floorDiv(a: Long, b: Long): Long {
        val q = a / b
        // Truncation rounds toward zero. When inexact with mixed signs, step down once: -7/2 gives
        // -3, which becomes -4.
        return if (a % b != 0L && (a < 0L) != (b < 0L)) q - 1 else q
    }
    fun floorMod(a: Long, b: Long): Long = a - floorDiv(a, b) * b
}
