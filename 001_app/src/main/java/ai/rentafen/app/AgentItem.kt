package ai.rentafen.app

// One entry in the agent conversation: a user line or an assistant reply.
sealed interface AgentItem {
    data class User(val text: String) : AgentItem
    /**
     * Handover, error and turnId have defaults, so a plain reply needs only text, cards and live.
     */
    data class Reply(
        val text: String,
        val cards: List<Card>,
        val live: Boolean,
        val handover: Boolean = false,
        val error: Boolean = false,
        val turnId: String? = null,
    ) : AgentItem
}
