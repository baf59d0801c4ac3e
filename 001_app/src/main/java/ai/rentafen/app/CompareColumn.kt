package ai.rentafen.app

/**
 * One option column in a comparison: its id and label, whether it is the recommended pick and why, and its
 * cell values.
 */
data class CompareColumn(
    val optionId: String,
    val label: String,
    val recommended: Boolean,
    /** Why this option is the pick, if given. */
    val recommendedReason: String?,
    val cells: Map<String, String>,
)
