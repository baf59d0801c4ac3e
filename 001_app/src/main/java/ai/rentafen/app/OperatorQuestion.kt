/*
 * Turns one JSON question record into a value. A record without option_id gives null, and a
 * missing state defaults to asked.
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/**
 * One question parked with the operator for exactly one option.
 */
data class OperatorQuestion(
    val optionId: String,
    val question: String?,
    val state: String,
    val line: String?,
    val answer: String?,
    val askedAt: String?,
    val answeredAt: String?,
) {
    /**
     * Both conditions must hold, so a state of answered with a null or blank answer still reads as
     * unanswered.
     */
    val answered: Boolean get() = state == "answered" && !answer.isNullOrBlank()

    companion object {
        fun from(o: JsonObject?): OperatorQuestion? {
            if (o == null) return null

            val optionId = o.str("option_id") ?: return null

            return OperatorQuestion(
                optionId = optionId,
                question = o.str("question"),
                state = o.str("state") ?: "asked",
                line = o.str("line"),
                answer = o.str("answer"),
                askedAt = o.str("asked_at"),
                answeredAt = o.str("answered_at"),
            )
        }
    }
}
