/*
 * Supplies current wall-clock time in epoch milliseconds as a no-argument function.
 */
package ai.rentafen.app

internal object EngineClock : (() -> Long) {
    override fun invoke(): Long = System.currentTimeMillis()
}
