package ai.rentafen.app

/**
 * The display words for the withdraw notice, its confirmation sheet and the
 * screen shown once the withdrawal is done. Words only, no behaviour.
 */
data class WithdrawWords(
    /** True when the device has already been withdrawn. */
    val withdrawn: Boolean,
    val lead: String,
    val linkLabel: String,
    val sheetEyebrow: String,
    val sheetHeadline: String,
    val sheetBody: String,
    val confirmLabel: String,
    val keepLabel: String,
    val doneEyebrow: String,
    val doneTitle: String,
    val doneBody: String,
    val doneAction: String
)
