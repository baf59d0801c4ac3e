package ai.rentafen.app

/** A refund-card button: an in-app action, optionally with an https link. */
data class RefundButton(
    val label: String,
    val action: String,
    val url: String?,
    val primary: Boolean,
)
