package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/** One row of a trip's checklist, as the wallet sends it. */
data class CheckItem(val key: String, val title: String, val state: String, val detail: String?) {
    companion object {
        /** Null without a key. */
        fun from(o: JsonObject): CheckItem? {
            // Objects without "key" are dropped.
            val key = o.str("key") ?: return null
            return CheckItem(key, o.str("title") ?: "", o.str("state") ?: "todo", o.str("detail"))
        }
    }
}
