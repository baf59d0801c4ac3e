package ai.rentafen.app

/**
 * Decides whether one data message is a booked call-back ring and extracts the call_ref.
 */
object ClientRing {
    const val KIND = "call_ring"

    const val CHANNEL_ID = "booked_call_backs"
    const val CHANNEL_NAME = "Booked call-backs"

    const val TITLE = "Your Rentafen call-back"
    const val BODY = "Your broker is ready. Answer to talk in the app."

    private val REF = Regex("^[A-Z0-9]{8}$")

    /** The call_ref, or null if this is not a booked-call push. */
    fun parse(data: Map<String, String>): String? {
        // A missing or different type returns null.
        if (data["type"]?.trim() != KIND) return null
        // The ref is trimmed and uppercased first, so " ab12cd34 " is accepted as "AB12CD34".
        val ref = data["call_ref"]?.trim()?.uppercase() ?: return null
        return if (REF.matches(ref)) ref else null
    }
}
