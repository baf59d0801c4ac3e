/*
 * Defines the contract for a client voice call and a helper that formats elapsed call time.
 * Current call state is exposed as a flow, while the suspend methods such as start, answer, book
 * and the ring calls each return the resulting state.
 */
package ai.rentafen.app

import kotlinx.coroutines.flow.StateFlow

/**
 * The client's call: starting and answering, ringing, muting and audio
 * routes, and booking a call slot.
 */
interface ClientCall {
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

    suspend fun watchRings()
}

const val CLIENT_CALL_VERIFY = "RENTAFEN-APP-CLIENT-CALL-P2-2026-11-17"
const val CLIENT_RING_VERIFY = "RENTAFEN-APP-CLIENT-CALL-P3-2026-11-19"

const val CLIENT_RING_WINDOW_S = 30L

/** Formats elapsed call time as m:ss. */
fun callClock(elapsedMs: Long): String {
    // Elapsed time is cut to whole seconds and floored at zero, so a negative elapsed time shows
    // 0:00.
    val sec = (elapsedMs / 1000).coerceAtLeast(0)
    val mm = sec / 60; val ss = sec % 60
    // Seconds are padded to two digits but minutes are not, so 65000 ms gives sec 65, mm 1, ss 5
    // and shows 1:05.
    return "$mm:${ss.toString().padStart(2, '0')}"
}
