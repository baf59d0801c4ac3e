package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/**
 * A "next step" banner parsed from JSON: a required title, plain-English body and an optional
 * action id with its label. This is pure parsing; the host decides what to do with [action].
 */
data class NextStepView(
    val key: String,
    val eyebrow: String,
    val title: String,
    val body: String,
    val action: String?,
    val actionLabel: String?,
    val meta: String? = null,
    val subLine: String? = null,
    val nextLine: String? = null,
    val optionActionLabel: String? = null,
) {
    companion object {

        /** Parses a next-step object; null when it is missing or has no non-blank title. */
        fun from(o: JsonObject?): NextStepView? {
            if (o == null) return null
            // A missing or blank title drops the whole step, so the caller gets null rather than
            // an empty banner.
            val title = str(o, "title")?.takeIf { it.isNotBlank() } ?: return null
            // Optional extras treat blank as absent, but action and actionLabel keep blank strings
            // as given; a missing body becomes empty.
            return NextStepView(
                key = str(o, "key") ?: "next",
                eyebrow = str(o, "eyebrow") ?: "What happens next",
                title = title,
                body = str(o, "body").orEmpty(),
                action = str(o, "action"),
                actionLabel = str(o, "action_label"),
                meta = str(o, "meta")?.takeIf { it.isNotBlank() },
                subLine = str(o, "sub_line")?.takeIf { it.isNotBlank() },
                nextLine = str(o, "next_line")?.takeIf { it.isNotBlank() },
                optionActionLabel = str(o, "option_action_label")?.takeIf { it.isNotBlank() }
            )
        }
    }
}
