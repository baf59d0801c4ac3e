package ai.rentafen.app

/** Callbacks for Verto connection and call events. */
interface VertoListener {
    fun onReady()
    fun onInvite(invite: VertoInvite)
    /**
     * Carries only the call id, not a full VertoInvite.
     */
    fun onBye(callId: String)
    fun onProblem(auth: Boolean, retrying: Boolean)
}
