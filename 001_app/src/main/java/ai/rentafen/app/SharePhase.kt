package ai.rentafen.app

/** Where the share screen is.
 *
 *    LOADING  the sheet is still being fetched.
 *    READY    the sheet is there to be read.
 *    SENDING  the email has gone out and not come back yet.
 *    BLOCKED  the sheet would not load. */
enum class SharePhase { LOADING, READY, SENDING, BLOCKED }
