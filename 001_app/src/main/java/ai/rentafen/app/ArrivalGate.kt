package ai.rentafen.app

import androidx.compose.runtime.Stable

/**
 * Decides which items earn an arrival the motion layer can animate.
 *
 * - **Settle** ([settle]): the first call after [reset] records its keys
 *   as already present and stamps the time.
 * - **Earn** ([arrived]): true at most once per key that was not already
 *   seen, and only once at least [openWindowMs] has passed since settling.
 */
@Stable
class ArrivalGate(
    private val openWindowMs: Long = 0L,
    private val now: () -> Long = { MONO_START.elapsedNow().inWholeMilliseconds },
) {
    private var primedAt: Long? = null
    private val seen = HashSet<Any>()

    val size: Int get() = seen.size

    /**
     * Record the currently-present keys as seen ONLY if not yet primed
     * since the last [reset].
     */
    fun settle(keys: Iterable<Any>) {
        // Only the first call after reset counts; keys passed to later calls stay unseen and can
        // still earn an arrival.
        if (primedAt != null) return
        seen.addAll(keys)
        primedAt = now()
    }

    /** True at most once per key: not seen before, and at least
     *  [openWindowMs] after settling. Marks the key seen either way. */
    fun arrived(key: Any): Boolean {
        val p = primedAt ?: return false
        // The key is marked seen even when the window has not opened, so an early key never earns
        // an arrival later.
        if (!seen.add(key)) return false
        // With openWindowMs 300 and settling at 1000, a key first seen at 1200 is false and stays
        // false.
        return now() - p >= openWindowMs
    }

    /** Forgets the settled keys so the next [settle] primes again. */
    fun reset() {
        primedAt = null
        seen.clear()
    }
}
