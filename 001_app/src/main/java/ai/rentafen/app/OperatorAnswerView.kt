package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/**
 * The validated, renderable form of one operator answer card [JsonObject].
 *
 * [from] returns `null` when the card cannot be rendered: a missing object,
 * a `key` outside [KEYS], or a missing or blank `title`.
 */
data class OperatorAnswerView(
    val key: String,
    val header: String?,
    val eyebrow: String,
    val title: String,
    val body: String,
    val steps: List<AnswerStep>,
    val askedAtText: String?,
    val optionId: String?,
    val wasPriceText: String?,
    val nowPriceText: String?,
    /** True when the wire's `can_accept` flag is set. */
    val canAccept: Boolean,
    val acceptLabel: String?,
    val acceptTool: String?,
    // True when the wire's `can_go_back` flag is set.
    val canGoBack: Boolean,
    val backLabel: String?,
    val backTool: String?,
    /** True when the wire's `client_turn` flag is set. */
    val clientTurn: Boolean,
    val turnText: String?,
) {
    companion object {
        /**
         * from rejects any card whose key is not listed here, so a new card kind must be added to
         * this set.
         */
        val KEYS = setOf(
            "checking", "confirmed", "price_changed",
            "not_available", "conditions_changed",
        )

        fun from(o: JsonObject?): OperatorAnswerView? {
            if (o == null) return null
            val key = o.str("key")?.takeIf { it in KEYS } ?: return null
            // The only text that must survive to know what this card is.
            val title = o.str("title")?.takeIf { it.isNotBlank() } ?: return null

            // ---- steps: drop malformed entries, never pad the count,
            // and keep at most three.
            val steps = o.arr("steps").mapNotNull { e ->
                val s = e as? JsonObject ?: return@mapNotNull null
                // Blank or non-object entries are dropped before take(3), so the three kept are
                // the first three valid steps, not the first three entries. For example, five
                // entries with the second blank keep entries 1, 3 and 4.
                val text = s.str("text")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // A null result from bool counts as false, so an absent flag never marks a step
                // done or current.
                AnswerStep(text = text, done = s.bool("done") == true, now = s.bool("now") == true)
            }.take(3)

            // Blank header and turnText become null, but eyebrow falls back to its default only
            // when absent, so an empty eyebrow stays empty.
            return OperatorAnswerView(
                key = key,
                header = o.str("header")?.takeIf { it.isNotBlank() },
                eyebrow = o.str("eyebrow") ?: "Checking availability",
                title = title,
                body = o.str("body").orEmpty(),
                steps = steps,
                askedAtText = o.str("asked_at_text"),
                optionId = o.str("option_id"),
                wasPriceText = o.str("was_price_text"),
                nowPriceText = o.str("now_price_text"),
                canAccept = o.bool("can_accept") == true,
                acceptLabel = o.str("accept_label"),
                acceptTool = o.str("accept_tool"),
                canGoBack = o.bool("can_go_back") == true,
                backLabel = o.str("back_label"),
                backTool = o.str("back_tool"),
                clientTurn = o.bool("client_turn") == true,
                turnText = o.str("turn_text")?.takeIf { it.isNotBlank() },
            )
        }
    }
}
