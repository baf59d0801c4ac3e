/*
 * Reads System.currentTimeMillis on every invocation, exposing wall-clock epoch milliseconds as a
 * function.
 */
package ai.rentafen.app

internal object RunHandClock : (() -> Long) {
    override fun invoke(): Long = System.currentTimeMillis()
}
