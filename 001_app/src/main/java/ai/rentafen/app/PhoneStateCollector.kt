package ai.rentafen.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Mirrors phone state into the UI and reports it to the server's line channel. */
internal class PhoneStateCollector(
    private val engine: DeskEngine,
    private val phone: DeskPhone,
) : FlowCollector<PhoneState> {
    override suspend fun emit(value: PhoneState) {
            // Every state reaches the UI first, including the ones that trigger a retry or an
            // auto-answer below.
            engine._state.update { it.copy(phone = value) }
            // One bounded retry after a failure; phoneRetried prevents a retry loop.
            if (
                value is PhoneState.Failed &&
                !engine.phoneRetried &&
                engine.session() != null &&
                engine.shiftLive()
            ) {
                // Set before signing in, so a Failed emitted during the retry cannot start a
                // second one.
                engine.phoneRetried = true
                engine.phoneSignIn()
            }
            // Ready re-arms the retry, so each later failure gets one more attempt.
            if (value is PhoneState.Ready) engine.phoneRetried = false
            // Clear the carried-party flag once the call is no longer active.
            if (!value.active() && engine._state.value.line.carriedConnected) {
                engine._state.update { it.copy(line = it.line.copy(carriedConnected = false)) }
            }
            // Report phone state to the server while the line poll is running.
            if (engine.session() != null && engine.linePoll?.isActive == true) {
                engine.reportPhone(value)
            }
            // Auto-answer a ringing call inside the auto-answer window.
            if (
                value is PhoneState.Ringing &&
                engine.now() < engine.autoAnswerUntil
            ) {
                // Clear before answering so the window is used only once.
                engine.autoAnswerUntil = 0
                phone.answer()
                engine.pressesApplied.add("auto_answered")
            }
    }
}
