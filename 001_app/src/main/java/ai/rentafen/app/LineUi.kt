package ai.rentafen.app

/**
 * Pure desk/handset line state: which side this screen is, where the audio is, the paired peer
 * and the pairing link. Everything the view shows about the line is derived from these fields.
 */
data class LineUi(
    val me: String = "desk",
    val audio: String? = null,
    val paired: Boolean = false,
    val other: PhoneState? = null,
    val note: String? = null,
    val moving: Boolean = false,
    val pairLink: String? = null,
    val pairOpen: Boolean = false,
    val carriedConnected: Boolean = false,
) {
    /**
     * Any other value of me, even "Handset", counts as the desk side. With audio null, switchTo is
     * "handset" and the label reads "Phone".
     */
    val isHandset: Boolean get() = me == "handset"

    /** the audio can only move once both sides are paired. */
    val canSwitch: Boolean get() = paired

    /** where the switch sends the audio — back to `"desk"` when it is on the handset, else to `"handset"`. */
    val switchTo: String get() = if (audio == "handset") "desk" else "handset"

    /** the switch's label — 'Headset' when it sends the audio to the desk, 'Phone' otherwise. */
    val switchLabel: String get() = if (switchTo == "desk") "Headset" else "Phone"
}
