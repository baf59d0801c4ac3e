package ai.rentafen.app

/**
 * A line shared by a whole row of the comparison: the [row] it belongs to, its [label] and the shared [text].
 */
data class CompareSharedLine(val row: String, val label: String, val text: String)
