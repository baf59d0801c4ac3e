package ai.rentafen.app

/**
 * State of the Help sheet.
 *
 *   [Closed]   no help in flight.
 *   [Loading]  help data for a trip is being loaded.
 *   [Open]     help data is shown.
 *   [Failed]   loading failed with a message.
 *   [Sent]     message sent at [Sent.sentAtMs]; [Sent.readAtMs] is set once it was read.
 */
sealed class HelpState {
    data object Closed : HelpState()
    data class Loading(val tripId: String) : HelpState()
    data class Open(val data: HelpSheetData) : HelpState()
    data class Failed(val message: String) : HelpState()
    data class Sent(
        val data: HelpSheetData,
        val sentAtMs: Long,
        val readAtMs: Long? = null,
    ) : HelpState()

    /**
     * Every state but Closed counts as open, including Loading, Failed and Sent.
     */
    val isOpen: Boolean get() = this !is Closed

    /** Lower-case name of the state. */
    val name: String
        get() = when (this) {
            // Exhaustive over the sealed class, so a new state won't compile until it is named
            // here.
            Closed -> "closed"
            is Loading -> "loading"
            is Open -> "open"
            is Failed -> "failed"
            is Sent -> "sent"
        }
}
