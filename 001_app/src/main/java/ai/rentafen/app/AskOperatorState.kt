package ai.rentafen.app

/** An option picked from the Ask card: its id and its label. */
data class AskOperatorState(
    val optionId: String,
    val label: String,
)
