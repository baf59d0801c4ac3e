package ai.rentafen.app

/** State of the share screen for one option: its phase, the loaded sheet, the typed
 * email addresses, the shared link and the last message. */
data class ShareState(
    val optionId: String,
    val phase: SharePhase,
    val sheet: ShareSheet? = null,
    val emails: String = "",
    val url: String? = null,
    val message: String? = null,
    val sent: Boolean = false,
)
