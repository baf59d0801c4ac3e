/*
 * Builds a status line from an optional JSON object and returns null when the object or its text
 * field is absent. The other fields stay optional, and a missing waiting_on becomes an empty
 * string.
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonObject
import kotlin.time.Instant

data class StatusLineView(
    val waitingOn: String,
    val text: String,
    val untilText: String?,
    val endsAtMs: Long?,
    val atExpiry: String?,
    val typical: String?,
) {
    companion object {
        fun from(j: JsonObject?): StatusLineView? {
            if (j == null) return null
            val text = j.str("text") ?: return null
            val countdown = j.obj("countdown")
            // ends_at inside countdown takes precedence over top-level until. A timestamp that
            // Instant.parse rejects gives a null endsAtMs, and the view is still built.
            val ends = (countdown?.str("ends_at") ?: j.str("until"))
                ?.let { runCatching { Instant.parse(it).toEpochMilliseconds() }.getOrNull() }
            return StatusLineView(
                waitingOn = j.str("waiting_on").orEmpty(),
                text = text,
                untilText = j.str("until_text"),
                endsAtMs = ends,
                atExpiry = j.str("at_expiry"),
                typical = j.str("typical"),
            )
        }
    }
}
