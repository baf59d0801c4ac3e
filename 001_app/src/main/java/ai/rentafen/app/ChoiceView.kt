/*
 * Holds the choice as shown and decides whether it may still change, comparing an absolute undo
 * deadline with the caller's clock.
 */
package ai.rentafen.app

/** The traveller's choice on a trip as the app shows it, with its undo window (epoch ms). */
data class ChoiceView(
    val tripId: String,
    val optionId: String?,
    val label: String?,
    val state: String,
    val readBack: String?,
    val undoDeadline: Long?,
    val canWithdraw: Boolean,
    /** Why the last undo or withdraw did not go through. */
    val notice: String? = null,
) {
    /**
     * Uses strict less-than, so the window is already closed when now equals undoDeadline. For
     * example, deadline 10_000 with now 9_999 is true.
     */
    fun canUndo(now: Long): Boolean = undoDeadline != null && now < undoDeadline

    /** Undo while the window is open, else withdraw where that is allowed. */
    fun canChange(now: Long): Boolean = canUndo(now) || canWithdraw
}
