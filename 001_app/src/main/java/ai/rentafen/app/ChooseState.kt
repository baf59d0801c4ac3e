package ai.rentafen.app

/// Where one aircraft option sits in the choose flow, with its sheet and an
/// optional message.
data class ChooseState(
    val optionId: String,
    val phase: ChoosePhase,
    val sheet: ChooseSheet? = null,
    val message: String? = null,
)
