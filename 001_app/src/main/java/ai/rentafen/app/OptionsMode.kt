package ai.rentafen.app

/** Whether the options sheet asks or answers. */
enum class OptionsMode { ASK, ANSWER }
