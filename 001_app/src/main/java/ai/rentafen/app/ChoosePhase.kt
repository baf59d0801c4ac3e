package ai.rentafen.app

/** The choose sheet's phase: loading the read-back, ready to confirm, refused, or confirming. */
enum class ChoosePhase { LOADING, READY, BLOCKED, CONFIRMING }
