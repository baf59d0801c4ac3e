package ai.rentafen.app

/**
 * The audio routes for a voice call, each with a display [label].
 */
enum class AudioRoute(val label: String) {
    /**
     * Labels are display text only; declaration order sets each ordinal.
     */
    EARPIECE("Earpiece"),
    SPEAKER("Speaker"),
    HEADSET("Headset")
}
