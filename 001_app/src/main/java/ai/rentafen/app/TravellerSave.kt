package ai.rentafen.app

/** What a save attempt produced. */
sealed interface TravellerSave {
    /**
     * A save that succeeded, carrying the string arguments it produced.
     */
    data class Ok(val args: Map<String, String>) : TravellerSave

    /** [fields] with problems; [line] describing the problem. */
    data class Fix(val fields: Set<String>, val line: String) : TravellerSave
}
