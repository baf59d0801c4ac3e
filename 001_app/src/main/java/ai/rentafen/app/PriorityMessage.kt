/*
 * Parses a priority message's ISO-8601 sent and read timestamps into epoch milliseconds.
 */
package ai.rentafen.app

import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject

/** a priority message's sent and read times, in epoch milliseconds. */
data class PriorityMessage(val sentAtMs: Long, val readAtMs: Long?) {
    companion object {
        fun from(o: JsonObject): PriorityMessage? {
            // A missing or unparsable sent_at makes the whole message null.
            val sent = o.str("sent_at")?.let { runCatching { Instant.parse(it).toEpochMilliseconds() }.getOrNull() } ?: return null
            // A bad read_at only leaves readAtMs null.
            val read = o.str("read_at")?.let { runCatching { Instant.parse(it).toEpochMilliseconds() }.getOrNull() }
            return PriorityMessage(sent, read)
        }
    }
}
