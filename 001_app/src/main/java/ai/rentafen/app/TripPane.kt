package ai.rentafen.app

/** The panes of a trip's detail view. */
enum class TripPane { OPTIONS, DOCUMENTS }
