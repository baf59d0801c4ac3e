package ai.rentafen.app

/**
 * What a document action did, reported as a value rather than thrown.
 */
data class DocOutcome(
    val ok: Boolean,
    /** A stable code for the outcome, one of the constants below. The words shown are [line]. */
    val code: String,
    /** The line to show, if any. */
    val line: String? = null,
) {
    /**
     * Callers branch on these stable strings rather than on [line], so the shown wording can
     * change freely.
     */
    companion object {
        const val SHARE_OPENED = "share_opened"
        const val SAVED = "saved"
        const val SAVE_OPENED = "save_opened"
        const val PRINT_OPENED = "print_opened"
        const val CANCELLED = "cancelled"
        const val UNAVAILABLE = "unavailable"
        const val FAILED = "failed"
    }
}
