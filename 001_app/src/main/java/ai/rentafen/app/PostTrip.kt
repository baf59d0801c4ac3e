/*
 * Maps a post-trip JSON object into an immutable PostTrip for the rest of the app to read. Parsing
 * runs through the companion's from, which reads nested rating, return chip, receipt, agreement
 * and passport notice objects. It fills the rating wording and a 500-character comment limit with
 * fixed defaults and leaves the other optional texts null when they are absent.
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/** The post-trip contract: the flight label, the rating interrupt, the return chip, the receipt,
 *  the agreement, the passport notice and the [recordsLabel] records card. */
data class PostTrip(
    val available: Boolean,
    val flightLabel: String?,
    val holdNotice: String?,
    val ratingState: String,
    val stars: Int?,
    val question: String,
    val hint: String,
    val thanks: String,
    val lineLabel: String,
    val linePrompt: String,
    val maxComment: Int,
    val returnLabel: String?,
    val returnPrompt: String?,
    val emptyLegsLabel: String?,
    val emptyLegsPrompt: String?,
    val receiptLabel: String?,
    val receiptUrl: String?,
    val agreementLabel: String?,
    val passportNotice: String?,
    /** The rating section's heading. */
    val heading: String? = null,
    /** The rating section's structured feedback. */
    val feedback: PostTripFeedback? = null,
    /** The records card label. */
    val recordsLabel: String? = null,
) {
    /**
     * Only the exact string "rated" counts, so the parsed default "rate" or any other state reads
     * as not yet rated.
     */
    val rated: Boolean get() = ratingState == "rated"

    companion object {
        fun from(o: JsonObject?): PostTrip? {
            o ?: return null
            // A missing or false available flag yields null, so from never returns a PostTrip with
            // available false, and the constructor call below sets it to true.
            if (o.bool("available") != true) return null
            // When rating is absent, r is null and each rating field below takes its default or
            // null; for example, maxComment becomes 500 and stars null.
            val r = o.obj("rating")
            val chip = o.obj("return_chip")
            val rec = o.obj("receipt")
            // PostTripFeedback.from receives null whenever rating or its feedback object is
            // absent.
            return PostTrip(
                available = true,
                flightLabel = o.str("flight_label"),
                holdNotice = o.str("hold_notice"),
                ratingState = r?.str("state") ?: "rate",
                stars = r?.int("stars"),
                question = r?.str("question") ?: "How was your flight?",
                hint = r?.str("hint") ?: "A tap is enough; a line helps us more.",
                thanks = r?.str("thanks") ?: "Thank you. That reaches the team.",
                lineLabel = r?.str("line_label") ?: "Tell the team more",
                linePrompt = r?.str("line_prompt") ?: "I would like to tell the team more about my flight.",
                maxComment = r?.int("max_comment_chars") ?: 500,
                returnLabel = chip?.str("label"),
                returnPrompt = chip?.str("prompt"),
                emptyLegsLabel = chip?.str("empty_legs_label"),
                emptyLegsPrompt = chip?.str("empty_legs_prompt"),
                receiptLabel = rec?.str("label"),
                receiptUrl = rec?.str("open_url"),
                agreementLabel = o.obj("agreement")?.str("label"),
                passportNotice = o.obj("passport_notice")?.str("text"),
                heading = r?.str("heading"),
                feedback = PostTripFeedback.from(r?.obj("feedback")),
                recordsLabel = o.str("records_label"),
            )
        }
    }
}
