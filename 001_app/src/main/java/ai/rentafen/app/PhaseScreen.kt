package ai.rentafen.app

/** Which top-level screen the phase machine is on. */
enum class PhaseScreen { SIGN_IN, LAUNCH, FIRST_RUN, HOME }
