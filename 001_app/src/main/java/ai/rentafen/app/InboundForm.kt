package ai.rentafen.app

/** What the desk asks an unmatched inbound caller: first name, route, dates and party size. */
data class InboundForm(
    val first: String = "",
    val from: String = "",
    val to: String = "",
    val date: String = "",
    val returnDate: String = "",
    val pax: String = "",
)
