package ai.rentafen.app

/** One feedback category: its key, the label shown and the input placeholder. */
data class FeedbackTopic(val key: String, val label: String, val placeholder: String)
