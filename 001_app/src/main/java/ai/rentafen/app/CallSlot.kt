package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/**
 * A bookable call slot. `at` is kept as the server sent it; `label` is shown
 * as is and falls back to `at` when the server sends none.
 */
data class CallSlot(val at: String, val label: String) {
    companion object {
        /**
         * A null object or null array gives an empty list.
         */
        fun list(o: JsonObject?, key: String = "slots"): List<CallSlot> =
            o?.arr(key)?.mapNotNull { e ->
                val p = e as? JsonObject ?: return@mapNotNull null
                // Entries that aren't objects, or whose `at` reads null, are skipped.
                val at = p.str("at") ?: return@mapNotNull null
                CallSlot(at, p.str("label") ?: at)
            } ?: emptyList()
    }
}
