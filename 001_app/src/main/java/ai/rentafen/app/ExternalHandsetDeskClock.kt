/*
 * Returns System.currentTimeMillis on each call, giving wall-clock epoch milliseconds as a
 * function.
 */
package ai.rentafen.app

internal object ExternalHandsetDeskClock : (() -> Long) {
    override fun invoke(): Long = System.currentTimeMillis()
}
