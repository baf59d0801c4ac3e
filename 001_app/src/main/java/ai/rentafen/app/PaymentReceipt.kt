package ai.rentafen.app

/**
 * Payment-receipt model: its kind, title, whether it is available, and an optional URL.
 */
data class PaymentReceipt(
    val kind: String,
    val title: String,
    val available: Boolean,
    val url: String?,
)
