package ai.rentafen.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory [DeskPhone] for tests. It records the sign-in token and the
 * dialled digits so tests can assert on them.
 */
class FakeDeskPhone(
    private val available: List<AudioRoute> = listOf(AudioRoute.EARPIECE, AudioRoute.SPEAKER, AudioRoute.HEADSET),
) : DeskPhone {
    private val _state = MutableStateFlow<PhoneState>(PhoneState.SignedOut)
    override val state: StateFlow<PhoneState> = _state.asStateFlow()

    val sentDigits = StringBuilder()
    var lastToken: String? = null
        private set

    override fun signIn(loginToken: String) { lastToken = loginToken; _state.value = PhoneState.Ready }

    override fun signOut() { _state.value = PhoneState.SignedOut }

    fun ring(from: String = "Travel desk") { _state.value = PhoneState.Ringing(from) }

    override fun answer() {
        if (_state.value is PhoneState.Ringing) {
            // Answering works only while ringing and picks the first available route, so an empty
            // route list makes this throw.
            _state.value = PhoneState.InCall(muted = false, route = available.first())
        }
    }

    override fun decline() {
        // Declining outside the ringing state is ignored.
        if (_state.value is PhoneState.Ringing) _state.value = PhoneState.Ended("Declined.")
    }

    /**
     * Ends the call from any state, even when signed out or already ended.
     */
    override fun hangUp() { _state.value = PhoneState.Ended("Call ended.") }

    /** Simulates the other side hanging up. */
    fun remoteHangUp() { _state.value = PhoneState.Ended("The other side hung up.") }

    override fun dtmf(digit: String) {
        // Digits are recorded even with no call up. During a call, "1" also marks the call connected.
        sentDigits.append(digit)
        (_state.value as? PhoneState.InCall)?.let { if (digit == "1") _state.value = it.copy(connected = true) }
    }

    override fun setMute(muted: Boolean) { (_state.value as? PhoneState.InCall)?.let { _state.value = it.copy(muted = muted) } }

    /**
     * Ignored unless in a call. The route is not checked against the available list.
     */
    override fun setRoute(route: AudioRoute) { (_state.value as? PhoneState.InCall)?.let { _state.value = it.copy(route = route) } }

    override fun routes() = available

    /** Forces an arbitrary state, for failure-path tests. */
    fun setState(p: PhoneState) { _state.value = p }
}
