/*
 * Holds a sheet's texts with its ChangeKind list; noteMaxChars is a required Int here, while each
 * kind's maxChars is nullable.
 */
package ai.rentafen.app

data class ChangeSheet(
    val title: String,
    val body: String,
    val kinds: List<ChangeKind>,
    val defaultKind: String,
    val noteLabel: String,
    val notePlaceholder: String,
    val noteMaxChars: Int,
    val sendLabel: String,
    val sentLine: String,
)
