/*
 * Gates a review prompt: due returns true only when the store is live and every ledger threshold
 * passes, and storeLive reads that flag from a JSON body.
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ReviewRules {
    const val MIN_MOMENTS = 1
    const val MIN_DAYS_SINCE_INSTALL = 0
    const val MIN_DAYS_BETWEEN_ASKS = 90
    const val MAX_ASKS = 3
    private const val DAY_MS = 24L * 60 * 60 * 1000

    fun due(l: ReviewLedger, now: Long, storeLive: Boolean): Boolean {
        if (!storeLive) return false
        if (l.moments.size < MIN_MOMENTS) return false
        // With a zero minimum, this only rejects a clock reading earlier than installedAt.
        if (now - l.installedAt < MIN_DAYS_SINCE_INSTALL * DAY_MS) return false
        val since = l.lastAskAt
        if (since != null && now - since < MIN_DAYS_BETWEEN_ASKS * DAY_MS) return false
        if (l.asks >= MAX_ASKS) return false
        return true
    }

    fun storeLive(body: JsonObject?, store: String): Boolean = runCatching {
        // A missing or non-boolean flag gives false, and runCatching turns a wrongly shaped entry
        // into false too.
        body?.get(store)?.jsonObject?.get("live")?.jsonPrimitive?.booleanOrNull == true
    }.getOrDefault(false)
}
