package ai.rentafen.app

/**
 * The launch animation timeline, in milliseconds. Pure functions: the drawing
 * composables read them by elapsed time.
 *
 * Reduced motion: every value returns its final state.
 */
object LaunchTimeline {
    /**
     * BAND_AT equals FILL_MS, and SETTLED_AT is FILL_MS + BAND_MS (500 + 800 = 1300).
     */
    const val FILL_MS = 500;    const val BAND_AT = 500;  const val BAND_MS = 800
    const val WORD_MS = 400;                              const val SETTLED_AT = 1300
    /** Within each beacon cycle, the first REST_MS hold at 1. */
    const val REST_MS = 1100;   const val CYCLE_MS = 1900

    /** Eased fill progress over the first FILL_MS, 0..1. */
    fun fill(t: Long, reduced: Boolean = false): Float =
        if (reduced) 1f else V.ease.transform(seg(t.toFloat(), 0, FILL_MS))

    /** 1 before the band starts; one ramp until SETTLED_AT; then each cycle holds at 1
     *  for REST_MS and ramps over the rest of CYCLE_MS. */
    fun beacon(t: Long, reduced: Boolean = false): Float {
        if (reduced || t < FILL_MS) return 1f
        if (t < SETTLED_AT) return seg(t.toFloat(), FILL_MS, BAND_MS)
        // Cycles count from SETTLED_AT. For t=2500, k=1200, which is past REST_MS, so it ramps
        // over the remaining 800 ms. For t=3300, k=100, so it holds at 1.
        val k = ((t - SETTLED_AT) % CYCLE_MS).toInt()
        return if (k < REST_MS) 1f else seg(k.toFloat(), REST_MS, CYCLE_MS - REST_MS)
    }

    /** Eased word progress over WORD_MS, starting at FILL_MS. */
    fun word(t: Long, reduced: Boolean = false): Float =
        if (reduced) 1f else V.ease.transform(seg(t.toFloat(), FILL_MS, WORD_MS))
}
