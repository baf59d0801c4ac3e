package ai.rentafen.app

/** The session's top-level phase. */
enum class Phase { SIGNED_OUT, SIGNING_IN, RESTORING, FIRST_RUN, HOME }
