package ai.rentafen.app

/** Floor division for longs: rounds toward negative infinity, like `Math.floorDiv`. */
object Math {
    fun floorDivCompat(a: Long, b: Long): Long {
        val q = a / b
        // For -7 and 2, q is -3; the remainder is nonzero and the signs differ, so the result is
        // -4.
        return if (a % b != 0L && (a < 0) != (b < 0)) q - 1 else q
    }
}
