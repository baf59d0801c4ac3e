package ai.rentafen.app

import com.sun.net.httpserver.HttpExchange
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class FakeRentafenServer(private val tripId: String) : AutoCloseable {
    /** Id of the newest chat turn; only this turn can be rated. */
    @Volatile
    var latestTurnId: String? = null

    // ── Trip chat rating ─────────────────────────────────────────────

    /** Status the rating endpoint answers with: 200 records the rating,
     *  anything else fails with `"down"`. */
    @Volatile
    var ratingStatus: Int = 200
    /** Stars at or below which the response asks for a comment. */
    @Volatile
    var askCommentAtOrBelow: Int = 3

    /**
     * Recorded rating submissions: (turnId, stars, comment).
     */
    val ratings = Collections.synchronizedList(mutableListOf<Triple<String, Int, String?>>())


    // ── Operator questions ───────────────────────────────────────────

    val operatorQuestions = CopyOnWriteArrayList<FakeQuestion>()
    /**
     * When set, asking is disabled and a hold notice is shown instead.
     */
    @Volatile
    var operatorHold: Boolean = false

    private fun operatorQuestionsJson(): JsonObject =
        buildJsonObject {
            put("v", 1)
            put("trip_id", tripId)
            putJsonArray("questions") {
                // Questions are listed in the order they were added.
                for (question in operatorQuestions) {
                    addJsonObject {
                        put("id", question.id)
                        put("state", question.state)
                        put("text", question.text)
                    }
                }
            }
            // A question in any state other than "answered" or "asked" is listed but counted in
            // neither total.
            put("answered", operatorQuestions.count { it.state == "answered" })
            put("waiting", operatorQuestions.count { it.state == "asked" })
            // can_ask and hold are always opposite, and hold_notice is null unless hold is set.
            put("can_ask", !operatorHold)
            put("hold", operatorHold)
            put(
                "hold_notice",
                if (operatorHold) {
                    JsonPrimitive(
                        "The Rentafen team is looking after this trip personally and will be in touch.",
                    )
                } else {
                    JsonNull
                },
            )
            put("ask_label", "Ask about this aircraft")
            put("ask_hint", "Your question about this aircraft")
            put("send_label", "Send email")
            put("asked_label", "Asked")
            put("min_chars", 5)
            put("max_chars", 500)
            put("ask_tool", "agent_chat")
            put("ask_via", "agent_chat")
            put("focus_screen", "option")
        }

    // ── Trip chat rating ─────────────────────────────────────────────

    /**
     * Only the newest turn can be rated; rating it again records again.
     * Stars of 1..5 are required, and every submission is recorded with its
     * comment. The response's `rating.ask_for_comment` is true when the
     * stars are at or below [askCommentAtOrBelow] and no comment was sent.
     */
    private fun handleRating(ex: HttpExchange) {
        // Auth is checked before the configured failure status, so a missing credential gets 401
        // even while the endpoint is set to fail.
        if (!authed(ex)) {
            reply(ex, 401, buildJsonObject { put("error", "unauthorised") })
            return
        }
        if (ratingStatus != 200) {
            reply(ex, ratingStatus, buildJsonObject { put("error", "down") })
            return
        }
        // Path "/api/v1/agent/chat/turns/t1/rating" gives "t1". A path without that prefix starts
        // with "/", so it yields an empty id.
        val turnId = ex.requestURI.path
            .removePrefix("/api/v1/agent/chat/turns/")
            .substringBefore("/")
        val body = body(ex)
        // Stars are checked before the turn, so an out-of-range rating for a stale turn gets 400,
        // not 404 or 409.
        val stars = int_(body, "stars")
        if (stars == null || stars !in 1..5) {
            reply(ex, 400, buildJsonObject { put("error", "bad_request") })
            return
        }
        // A turn that is not the latest is 409 when it was rated before or
        // its id has 36 characters, otherwise 404.
        if (turnId != latestTurnId) {
            val status = if (ratings.none { it.first == turnId } && turnId.length != 36) {
                404
            } else {
                409
            }
            reply(ex, status, buildJsonObject { put("error", "not_latest") })
            return
        }
        // Rating the latest turn again adds another entry rather than replacing the earlier one.
        ratings += Triple(turnId, stars, str(body, "comment"))
        reply(
            ex,
            200,
            buildJsonObject {
                put("ok", true)
                put("dry_run", false)
                put(
                    "rating",
                    buildJsonObject {
                        put("stars", stars)
                        // With the default threshold of 3, stars 3 and no comment give true, while
                        // stars 4 give false.
                        put(
                            "ask_for_comment",
                            stars <= askCommentAtOrBelow &&
                                str(body, "comment") == null,
                        )
                    },
                )
            },
        )
    }

}
