package ai.rentafen.app

/**
 * Client-side All / Upcoming / Past split for the trips list, derived from the trip's lifecycle
 * `status`, its journey `stage`, and its `return_date` (falling back to `departure_date`) against
 * "today".
 */
enum class TripFilter(val wire: String, val label: String) {
    /**
     * Wire strings must stay lowercase, since of() lowercases its input before matching.
     */
    ALL("all", "All"),
    UPCOMING("upcoming", "Upcoming"),
    PAST("past", "Past"),
    ;

    /** The headline shown when the filtered list is empty. */
    val emptyLine: String
        get() = when (this) {
            ALL -> "Nothing booked yet"
            UPCOMING -> "No upcoming trips"
            PAST -> "No past trips"
        }

    companion object {
        /**
         * Matching trims and lowercases, so " Past " gives PAST; null or unknown input gives null.
         */
        fun of(wire: String?): TripFilter? =
            entries.find { it.wire == wire?.trim()?.lowercase() }
    }
}
