/*
 * Builds a PostTripFeedback from a JSON object and fills every string that str returns as null
 * with a fixed English default. Topics are kept only when they carry both a key and a label. A
 * null object gives null, and sent just compares the state string to "sent".
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/**
 * Post-trip feedback block: intro, placeholder, topics and the labels shown around sending.
 *
 *  state: "open" | "sent" */
data class PostTripFeedback(
    val state: String,
    val intro: String,
    val placeholder: String,
    val topics: List<FeedbackTopic>,
    val sendLabel: String,
    val needStars: String,
    val sentText: String,
    val chatLabel: String,
) {
    /** true once the feedback has been sent. */
    val sent get() = state == "sent"

    companion object {
        fun from(o: JsonObject?): PostTripFeedback? {
            o ?: return null
            // Entries that are not objects, or that lack a key or a label, are dropped, and a
            // topic's placeholder falls back to an empty string.
            val topics = o.arr("topics").mapNotNull { e -> (e as? JsonObject)?.let { t ->
                val key = t.str("key") ?: return@mapNotNull null
                val label = t.str("label") ?: return@mapNotNull null
                FeedbackTopic(key, label, t.str("placeholder") ?: "")
            } }
            // State defaults to "open", so sent stays false unless the JSON says "sent".
            return PostTripFeedback(
                state = o.str("state") ?: "open",
                intro = o.str("intro") ?: "",
                placeholder = o.str("placeholder") ?: "Tell us about your flight",
                topics = topics,
                sendLabel = o.str("send_label") ?: "Send to the team",
                needStars = o.str("need_stars") ?: "Choose your stars first, then send your note.",
                sentText = o.str("sent") ?: "Thank you. Your note is with the team.",
                chatLabel = o.str("chat_label") ?: "Chat to the team",
            )
        }
    }
}
