package ai.rentafen.app

/**
 * Who the conversation is waiting on: [clients] tells whether it is
 * the clients, [text] is the label to show.
 */
data class WhoseTurn(val clients: Boolean, val text: String)
