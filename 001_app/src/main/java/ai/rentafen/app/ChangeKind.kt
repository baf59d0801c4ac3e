/*
 * Describes one selectable kind; now, value and maxChars are nullable, so a kind may lack any of
 * them.
 */
package ai.rentafen.app

data class ChangeKind(
    val key: String,
    val chip: String,
    val nowLabel: String,
    val now: String?,
    val newLabel: String,
    val input: String,
    val value: String?,
    val maxChars: Int?,
)
