/*
 * Supplies wall-clock epoch milliseconds through a no-argument function object wrapping
 * System.currentTimeMillis.
 */
package ai.rentafen.app

internal object RunDeskClock : (() -> Long) {
    override fun invoke(): Long = System.currentTimeMillis()
}
