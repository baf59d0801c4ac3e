package ai.rentafen.app

/** An inbound call invitation. */
data class VertoInvite(
    val callId: String,
    val sdp: String,
    /** The caller's display name. */
    val callerName: String,
    /** The caller's number. */
    val callerNumber: String,
    /** The dialled (callee) number. */
    val calleeNumber: String,
)
