/*
 * Display data for one stage card, with an optional undo link.
 */
package ai.rentafen.app

data class StageCardView(
    val key: String,
    val eyebrow: String,
    val title: String,
    val body: String,
    val meta: String?,
    val actions: List<CardAction>,
    val undoLink: Boolean = false,
)
