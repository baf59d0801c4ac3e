package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/**
 * The fee/deposit copy shown on the fee card. Title and body are required; the labels fall back
 * to default wording when the payload leaves them out.
 */
data class FeeCardWords(
    val eyebrow: String,
    val title: String,
    val body: String,
    val payLabel: String,
    val questionLabel: String,
    val questionWords: String,
) {
    companion object {
        /** Reads the card from [o]; returns null when [o], its title or its body is missing. */
        fun from(o: JsonObject?): FeeCardWords? {
            o ?: return null
            // Title and body have no default, so either one missing drops the whole card rather
            // than showing it half-filled.
            val title = str(o, "title") ?: return null
            val body = str(o, "body") ?: return null
            // Each default applies per key, so a payload may override any subset of the labels.
            return FeeCardWords(
                eyebrow = str(o, "eyebrow") ?: "Deposit",
                title = title,
                body = body,
                payLabel = str(o, "pay_label") ?: "Pay deposit",
                questionLabel = str(o, "question_label") ?: "What it covers",
                questionWords = str(o, "question_words") ?: "What is the deposit for?",
            )
        }
    }
}
