package ai.rentafen.app

/**
 * Sealed, so the when in name must cover every subclass; a new state fails to compile until it
 * gets a branch there.
 */
sealed class ClientCallState {
    object Idle : ClientCallState()

    object Starting : ClientCallState()

    data class Finding(val headline: String) : ClientCallState()

    data class InCall(
        val headline: String,
        val label: String,
        val connectedAtMs: Long,
        val muted: Boolean,
        val route: AudioRoute,
    ) : ClientCallState()

    /** Slots to pick from; nobodyFree when no broker is free now. */
    data class Choose(
        val headline: String,
        val body: String?,
        val slots: List<CallSlot>,
        val nobodyFree: Boolean,
    ) : ClientCallState()

    /** An incoming booked call-back, answered by its callRef. */
    data class Ringing(
        val callRef: String,
        val headline: String,
        val body: String,
        val endsAtMs: Long,
    ) : ClientCallState()

    data class Ended(val line: String) : ClientCallState()

    /**
     * Ended and Failed are off the strip, as are Idle and Choose.
     */
    data class Failed(val message: String) : ClientCallState()

    /** Whether the call strip is showing. */
    val onStrip: Boolean
        get() = this is Starting || this is Finding || this is InCall || this is Ringing

    /** Short name of the state; Choose splits into "nobody_free" and "book". */
    val name: String
        get() = when (this) {
            // Idle and Starting are objects, so they match by equality, not by is.
            Idle -> "idle"
            Starting -> "starting"
            is Finding -> "finding"
            is InCall -> "in_call"
            is Ringing -> "ringing"
            is Choose -> if (nobodyFree) "nobody_free" else "book"
            is Ended -> "ended"
            is Failed -> "failed"
        }
}
