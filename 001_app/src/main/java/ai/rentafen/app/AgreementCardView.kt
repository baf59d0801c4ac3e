package ai.rentafen.app

// Display data for an agreement card.
data class AgreementCardView(
    val key: String,
    val eyebrow: String,
    val title: String,
    val body: String,
    val actions: List<CardAction>,
    val meta: CardAction? = null,
    val voice: Boolean = true,
    val note: String? = null,
)
