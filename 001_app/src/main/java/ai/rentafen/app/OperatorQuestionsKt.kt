/*
 * Shared ask labels plus helpers that fold parked operator questions into a trip's message thread
 * and word the operator's bubble heading. threadWithQuestions turns each question into a you
 * message, adds an answer or a waiting line when there is one, and then sorts these together with
 * the existing messages by timestamp.
 */
@file:JvmName("OperatorQuestionsKt")

package ai.rentafen.app

const val ASK_OPERATOR_LABEL = "Ask about this aircraft"
const val ASK_OPERATOR_HINT = "Your question about this aircraft"
const val OPTION_FOCUS_SCREEN = "option"

/** Narrows the generic hint to the aircraft being asked about. */
fun askHint(a: AskOperatorState, words: String): String =
    words.removeSuffix(" about this aircraft") + " about the " + a.label + "\u2026"

fun threadWithQuestions(
    msgs: List<TripMessage>, qs: OperatorQuestions?, label: (optionId: String) -> String?,
): List<TripMessage> {
    if (qs == null || qs.questions.isEmpty()) return msgs

    // Each parked question becomes the asker's message plus, when present,
    // the operator's answer or waiting line.
    val derived = qs.questions.reversed().flatMap { q ->
        val about = label(q.optionId)
        // A question with null text adds no messages at all, not even its answer or waiting line.
        val said = q.question ?: return@flatMap emptyList()

        // Ids are built from the option id and the question text's hash, so the same question
        // gives the same ids on every call.
        listOfNotNull(
            TripMessage(
                id = "oq-${q.optionId}-${said.hashCode()}",
                from = "you",
                kind = "operator_question",
                text = if (about != null) "About the $about: $said" else said,
                at = q.askedAt,
                name = null,
            ),

            when {
                // The answered case is checked first, so an answer wins over a waiting line. The
                // !! relies on answered having ruled out a null answer.
                q.answered -> TripMessage(
                    id = "oa-${q.optionId}-${said.hashCode()}",
                    from = "operator",
                    kind = "operator_answer",
                    text = q.answer!!,
                    at = q.answeredAt ?: q.askedAt,
                    name = about,
                )
                q.line != null -> TripMessage(
                    id = "ow-${q.optionId}-${said.hashCode()}",
                    from = "operator",
                    kind = "operator_waiting",
                    text = q.line,
                    at = q.askedAt,
                    name = about,
                )
                else -> null
            },
        )
    }

    // Order by the event's timestamp prefix; messages without one sort last.
    return (msgs + derived).sortedBy { it.at?.take(19) ?: "9999" }
}

/**
 * For example, aircraft " Jet " with answered true gives "The operator replied, Jet". A null or
 * blank aircraft adds no suffix.
 */
fun operatorBubbleLabel(aircraft: String?, answered: Boolean): String =
    (if (answered) "The operator replied" else "With the operator") +
        (aircraft?.trim()?.takeIf { it.isNotEmpty() }?.let { ", $it" } ?: "")
