/*
 * Turns a server JSON object into a change-request view with an optional sheet for writing a
 * request and an optional card for tracking one. from hands the nested objects to sheetFrom and
 * cardFrom. Each returns null when its object is absent or a required string is missing, so a view
 * may hold either part, both or neither. Malformed list entries are skipped one at a time rather
 * than failing the whole parse, and the lists are then cut to their caps.
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/**
 * The server-built change-request view.
 * Caps: at most four kind chips, three steps and two actions. */
data class TripChangeView(
    val tripId: String?,
    val sheet: ChangeSheet?,
    val card: ChangeCard?,
    val holdNotice: String?,
) {
    companion object {
        fun from(o: JsonObject?): TripChangeView? {
            o ?: return null
            return TripChangeView(
                str(o, "trip_id"), sheetFrom(obj(o, "sheet")), cardFrom(obj(o, "card")),
                str(o, "hold_notice"),
            )
        }

        fun sheetFrom(s: JsonObject?): ChangeSheet? {
            s ?: return null
            val kinds = arr(s, "kinds").mapNotNull { k ->
                val ko = k as? JsonObject ?: return@mapNotNull null
                // An entry without a key or chip is skipped. input defaults to "text", and value
                // is read as a string, or else as an integer turned into text.
                ChangeKind(
                    str(ko, "key") ?: return@mapNotNull null,
                    str(ko, "chip") ?: return@mapNotNull null,
                    str(ko, "now_label") ?: "",
                    str(ko, "now"),
                    str(ko, "new_label") ?: "",
                    str(ko, "input") ?: "text",
                    str(ko, "value") ?: int_(ko, "value")?.toString(),
                    int_(ko, "max_chars"),
                )
            }
            // No usable kind means no sheet; only the first four kinds become chips.
            if (kinds.isEmpty()) return null
            // A title and a send label are required, or no sheet is built. The default kind must
            // be among the chips kept: with kinds a, b, c, d, e and default_kind "e", "e" is
            // dropped as fifth, so the default falls back to "a".
            return ChangeSheet(
                str(s, "title") ?: return null, str(s, "body") ?: "",
                kinds.take(CHANGE_MAX_KINDS),
                str(s, "default_kind")?.takeIf { d -> kinds.take(CHANGE_MAX_KINDS).any { it.key == d } } ?: kinds.first().key,
                str(s, "note_label") ?: "", str(s, "note_placeholder") ?: "",
                int_(s, "note_max_chars") ?: MAX_CHANGE_NOTE, str(s, "send_label") ?: return null,
                str(s, "sent_line") ?: "",
            )
        }

        fun cardFrom(c: JsonObject?): ChangeCard? {
            c ?: return null
            val steps = arr(c, "steps").mapNotNull { s ->
                val so = s as? JsonObject ?: return@mapNotNull null
                // Steps without a label are skipped, and a missing state reads as "next".
                ChangeStep(str(so, "label") ?: return@mapNotNull null, str(so, "sub"),
                    str(so, "state") ?: "next")
            }
            // Only keys listed in CHANGE_ACTIONS are kept; at most two actions show.
            val actions = arr(c, "actions").mapNotNull { a ->
                val ao = a as? JsonObject ?: return@mapNotNull null
                // An action is primary only when its style is exactly "primary".
                ChangeAction(str(ao, "key")?.takeIf { it in CHANGE_ACTIONS } ?: return@mapNotNull null,
                    str(ao, "label") ?: return@mapNotNull null, str(ao, "style") == "primary")
            }
            // Status and head are required, while request_id and kind fall back to empty strings.
            return ChangeCard(
                str(c, "request_id") ?: "", str(c, "kind") ?: "",
                str(c, "status") ?: return null, str(c, "head") ?: return null,
                steps.take(CHANGE_MAX_STEPS), str(c, "body"), actions.take(2),
            )
        }
    }
}
