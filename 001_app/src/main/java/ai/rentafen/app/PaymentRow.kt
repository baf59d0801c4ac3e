package ai.rentafen.app

/** One payment-ledger row. [amount] is display text taken as-is from the server. */
data class PaymentRow(
    val key: String, val label: String, val sub: String, val amount: String,
    val state: String, val strong: Boolean = false,
)
