package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/**
 * The Ask-the-operator layer: how to ask, the input limits, and the questions
 * already parked per option.
 */
data class OperatorQuestions(
    val tripId: String?,
    val questions: List<OperatorQuestion>,
    val canAsk: Boolean,
    val holdNotice: String?,
    val askLabel: String,
    val askHint: String,
    val minChars: Int,
    val maxChars: Int,
) {
    /** The first question for an option, or null when none has been parked. */
    fun latest(optionId: String): OperatorQuestion? =
        questions.firstOrNull { it.optionId == optionId }

    /** Number of questions the operator has answered. */
    val answeredCount: Int get() = questions.count { it.answered }

    companion object {
        fun from(o: JsonObject?): OperatorQuestions? {
            if (o == null) return null

            // Non-object elements and questions lacking option_id are skipped rather than failing
            // the whole layer.
            val questions = o.arr("questions").mapNotNull { el ->
                OperatorQuestion.from(el as? JsonObject)
            }

            // Asking stays enabled unless can_ask is exactly false, so a missing flag allows it.
            // The label and hint defaults repeat ASK_OPERATOR_LABEL and ASK_OPERATOR_HINT.
            return OperatorQuestions(
                tripId = o.str("trip_id"),
                questions = questions,
                canAsk = o.bool("can_ask") != false,
                holdNotice = o.str("hold_notice"),
                askLabel = o.str("ask_label") ?: "Ask about this aircraft",
                askHint = o.str("ask_hint") ?: "Your question about this aircraft",
                minChars = o.int("min_chars") ?: 5,
                maxChars = o.int("max_chars") ?: 500,
            )
        }
    }
}
