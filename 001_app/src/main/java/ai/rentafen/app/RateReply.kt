package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/**
 * Suspends until the engine finishes rating; n is passed through unchanged.
 */
internal suspend fun rateReply(engine: RentafenEngine, n: Int) {
    engine.rateReply(n)
}

/** The answer to rating a turn: HTTP status, whether it was recorded, and whether a comment is asked for. */
data class RateReply(
    val status: Int,
    val recorded: Boolean,
    val alreadyRated: Boolean,
    val askForComment: Boolean = false,
) {
    val ok: Boolean get() = status in 200..299 && recorded

    companion object {
        /** 409 means the turn was rated already. */
        fun from(code: Int, o: JsonObject): RateReply = RateReply(
            status = code,
            recorded = code in 200..299 && o.bool("ok") != false,
            alreadyRated = code == 409,
            askForComment = o.obj("rating")?.bool("ask_for_comment") == true,
        )
    }
}
