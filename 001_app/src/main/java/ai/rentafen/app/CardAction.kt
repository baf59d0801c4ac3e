package ai.rentafen.app

/** One action button worn by a card; its words default to its label. */
data class CardAction(val key: String, val label: String, val words: String = label)
