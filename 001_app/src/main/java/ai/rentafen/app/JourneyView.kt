package ai.rentafen.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The client-side "where you are" view-model, parsed from the engine's `journey` object.
 * The stage is copied from the server, never derived on the client.
 *
 * `optionsCount` / `shortlistedCount` are what the server counted; the client never infers
 * a count. Read-only: render it, invent nothing.
 */
data class JourneyView(
    val stage: String,
    val label: String?,
    val nextAction: String?,
    val badges: List<String>,
    val optionsCount: Int,
    val shortlistedCount: Int,
    val maySaySigned: Boolean,
    /** The at-rest security caption. Read-only. */
    val secure: SecureView? = null,
    /** The client next step; `null` when absent. */
    val nextStep: NextStepView? = null,
    /** Which side is expected to act next. `null` when absent or its text is blank. */
    val turn: WhoseTurn? = null,
    /** The live confirmation. `null` when absent, cancelled or withdrawn. */
    val confirmation: ChoiceLive? = null,
    /** The operator answer read. Read-only: render it, never derive it. */
    val operatorAnswer: OperatorAnswerView? = null,
    /** The status strip, rendered as written; `null` hides it. */
    val statusLine: StatusLineView? = null,
    /** Whether money may be shown; `null` when the engine did not send the field. */
    val moneyVisible: Boolean? = null
) {
    /**
     * Yields -1 for a stage outside JOURNEY_STAGES, which only direct construction can produce,
     * because from() rejects such stages.
     */
    val index: Int get() = JOURNEY_STAGES.indexOf(stage)

    companion object {
        /** Parse the engine's `journey` object; rejects a stage outside [JOURNEY_STAGES]. */
        fun from(o: JsonObject?): JourneyView? {
            if (o == null) return null
            // A missing or unknown stage drops the whole journey rather than guessing one; every
            // other field has a fallback.
            val stage = str(o, "stage")?.takeIf { it in JOURNEY_STAGES } ?: return null
            // Counts default to 0 when absent. A badge may be an object with a "key" or a bare
            // string; anything else is dropped.
            return JourneyView(
                stage = stage,
                label = str(o, "label"),
                nextAction = str(o, "next_action"),
                badges = arr(o, "badges").mapNotNull { b ->
                    (b as? JsonObject)?.let { str(it, "key") }
                        ?: (b as? JsonPrimitive)?.takeIf { it.isString }?.content
                },
                optionsCount = int_(o, "options_count") ?: 0,
                shortlistedCount = int_(o, "shortlisted_count") ?: 0,
                maySaySigned = bool(o, "may_say_signed") == true,
                secure = SecureView.from(obj(o, "secure")),
                nextStep = NextStepView.from(obj(o, "next_step")),
                turn = obj(o, "turn")?.let { t ->
                    val text = str(t, "text")?.takeIf { it.isNotBlank() } ?: return@let null
                    // A missing or non-boolean "clients" reads as false, so the turn falls to the
                    // other side.
                    WhoseTurn(clients = bool(t, "clients") == true, text = text)
                },
                // A cancelled or withdrawn confirmation is not a live step.
                confirmation = ChoiceLive.from(obj(o, "confirmation"))
                    ?.takeIf { it.state != "cancelled" && it.state != "withdrawn" },
                operatorAnswer = OperatorAnswerView.from(obj(o, "operator_answer")),
                statusLine = StatusLineView.from(obj(o, "status_line")),
                moneyVisible = bool(o, "money_visible")
            )
        }
    }
}
