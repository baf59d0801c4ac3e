package ai.rentafen.app

/**
 * The words of the request-cancellation sheet and of its entry point, as read from the cancel_terms
 * card: the fee, where it comes from, and the "request" / "keep" labels.
 */
data class CancelTerms(
    val title: String,
    /** The heading opening the sheet body. */
    val heading: String,
    val intro: String,
    val summary: String?,
    val missingLine: String?,
    val feeLabel: String,
    val feeValue: String,
    val feeUrl: String?,
    val sourceLine: String?,
    val openAgreementLabel: String?,
    val requestLabel: String,
    val keepLabel: String,
    val canRequest: Boolean,
    val entryLead: String?,
    val entryLabel: String?,
    val sheet: CancelSheetWords,
)
