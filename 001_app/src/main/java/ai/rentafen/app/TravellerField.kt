package ai.rentafen.app

/** The field keys used for a traveller's details. */
object TravellerField {
    /**
     * filled() reports these strings, so renaming one changes what it returns.
     */
    const val NAME = "full_name"
    const val DOB = "date_of_birth"
    const val NATIONALITY = "nationality"
    const val NUMBER = "passport_number"
    const val EXPIRY = "passport_expiry"
    const val WEIGHT = "weight_kg"
    const val BAGS = "bags"
}
