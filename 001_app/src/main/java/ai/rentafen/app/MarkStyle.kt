package ai.rentafen.app

/** Which mark draws. */
enum class MarkStyle { WORD, ICE, GLINT, C }
