package ai.rentafen.app

// Kinds of rows in the trip view.
enum class TripRowKind {
    /**
     * Declaration order fixes each kind's ordinal and compareTo result.
     */
    PILLS,
    NEW_TRIP_ONLY,
    TITLE
}
