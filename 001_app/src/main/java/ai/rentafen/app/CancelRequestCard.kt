package ai.rentafen.app

/** Wording shown on the cancellation request card. */
data class CancelRequestCard(
    val eyebrow: String,
    val title: String,
    val body: String,
    val sentLabel: String,
    val note: String?,
    val withdrawLabel: String,
)
