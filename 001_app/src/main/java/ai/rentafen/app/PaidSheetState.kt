package ai.rentafen.app

/** State backing the paid-options sheet. */
data class PaidSheetState(
    val whenKey: String = "today",
    val sending: Boolean = false,
    val notice: String? = null,
)
