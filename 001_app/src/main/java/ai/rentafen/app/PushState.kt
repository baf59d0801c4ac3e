package ai.rentafen.app

/** Where the flight-update (push) permission stands on this device. */
enum class PushState { NOT_ASKED, ASKING, DENIED, UNAVAILABLE, ALLOWED }
