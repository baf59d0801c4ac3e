package ai.rentafen.app

/** Wording shown on the cancellation sheet. */
data class CancelSheetWords(
    val eyebrow: String,
    val headline: String,
    val body: String,
    val noteLabel: String,
    val notePlaceholder: String,
    val sendLabel: String,
)
