package ai.rentafen.app

/** One step of a refund timeline. */
data class RefundStep(
    val key: String,
    val state: String,
    val title: String,
    val meta: String,
)
