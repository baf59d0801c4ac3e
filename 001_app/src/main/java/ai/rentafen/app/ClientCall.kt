package ai.rentafen.app

import kotlinx.coroutines.flow.StateFlow

/**
 * The client's call: starting and answering, ringing, muting and audio
 * routes, and booking a call slot.
 */
interface ClientCall {
    /**
     * Holds the latest call state. The suspending methods also return a state, so a caller can act
     * on the outcome without collecting this flow.
     */
    val state: StateFlow<ClientCallState>

    val callRef: String?

    suspend fun start(tripId: String, slots: List<CallSlot> = emptyList()): ClientCallState

    suspend fun answer(callRef: String, loginToken: String): ClientCallState

    fun hangUp()

    fun setMute(muted: Boolean)

    fun setRoute(route: AudioRoute)

    fun routes(): List<AudioRoute>

    fun openBook(headline: String, body: String?, slots: List<CallSlot>)

    suspend fun book(tripId: String, slotAt: String): ClientCallState

    fun dismiss()

    fun ringing(callRef: String, headline: String?, body: String?, endsInS: Long?)

    suspend fun ringFromPush(callRef: String): ClientCallState

    suspend fun checkRing(): ClientCallState

    suspend fun answerRing(callRef: String? = null): ClientCallState

    fun declineRing(callRef: String? = null)

    /**
     * Suspends, so it must be launched from a coroutine.
     */
    suspend fun watchRings()
}
