/*
 * Describes one trip field: label, display value, input type and lock.
 */
package ai.rentafen.app

data class TripEditField(
    val key: String,
    val label: String,
    val display: String?,
    val input: String,
    val editable: Boolean,
    val lock: String?,
    val changeMessage: String,
)
