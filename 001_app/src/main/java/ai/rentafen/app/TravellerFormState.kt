package ai.rentafen.app

/** The per-traveller working state the pax form edits. */
data class TravellerFormState(
    val index: Int,
    val name: String = "",
    val dob: String = "",
    val nationality: String = "",
    val number: String = "",
    val expiry: String = "",
    val weight: String = "",
    val bags: String = "",
    val busy: Boolean = false,
    val notice: String? = null,
    val problems: Set<String> = emptySet(),
) {
    /** Did anything get typed into any field? */
    val touched: Boolean
        get() = listOf(name, dob, nationality, number, expiry, weight, bags).any { it.isNotBlank() }

    /** The field keys that actually carry a value. */
    fun filled(): List<String> =
        buildList {
            // Keys come out in form order, and whitespace-only values are skipped with the same
            // blank test touched uses, so touched is true exactly when this list is non-empty.
            if (name.isNotBlank()) add(TravellerField.NAME)
            if (dob.isNotBlank()) add(TravellerField.DOB)
            if (nationality.isNotBlank()) add(TravellerField.NATIONALITY)
            if (number.isNotBlank()) add(TravellerField.NUMBER)
            if (expiry.isNotBlank()) add(TravellerField.EXPIRY)
            if (weight.isNotBlank()) add(TravellerField.WEIGHT)
            if (bags.isNotBlank()) add(TravellerField.BAGS)
        }

    // Keeps passport details out of logs.
    override fun toString() = "TravellerFormState(index=$index, fields=${filled()}, busy=$busy)"
}
