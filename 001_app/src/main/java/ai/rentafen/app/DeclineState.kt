package ai.rentafen.app

/** The reasons offered before the server's sheet has loaded. */
val DECLINE_REASONS = listOf("Too expensive", "Not the right aircraft", "The timing does not work", "Something else")

enum class DeclinePhase { LOADING, READY, SENDING, BLOCKED }

/** The decline sheet for one option: its phase, the loaded sheet, the picked reason and a message. */
data class DeclineState(
    val optionId: String,
    val phase: DeclinePhase,
    val sheet: DeclineSheet? = null,
    val reason: String? = null,
    val message: String? = null,
) {
    val canSend: Boolean get() = phase == DeclinePhase.READY && reason != null && sheet?.canSend != false
}
