/*
 * Reads a choice's server state from a JSON object. Missing flags become false, and a missing undo
 * countdown becomes 0.
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/** A choice as the server holds it: the option, its state and what can still be done. */
data class ChoiceLive(
    val optionId: String?,
    val state: String,
    val canUndo: Boolean,
    val undoSecondsLeft: Int,
    val canWithdraw: Boolean,
) {
    companion object {
        /** Null without an object or a state. */
        fun from(o: JsonObject?): ChoiceLive? {
            val state = o?.str("state") ?: return null
            return ChoiceLive(
                optionId = o.str("option_id"),
                state = state,
                canUndo = o.bool("can_undo") == true,
                undoSecondsLeft = o.int_("undo_seconds_left") ?: 0,
                canWithdraw = o.bool("can_withdraw") == true,
            )
        }
    }
}
