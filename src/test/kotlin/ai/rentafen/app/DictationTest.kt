/*
 * Records through ProofMic with a DictationController and sends the clip to the engine's
 * transcribe call against FakeRentafenServer. The engine is first signed in by redeeming a minted
 * link. The result callback appends the text to an existing draft and completes a deferred, so the
 * test can wait on the asynchronous transcription with a timeout.
 */
package ai.rentafen.app

import ai.rentafen.app.desktop.ProofMic
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Dictation (A21): the proof mic records, the WAV goes to the fake's transcribe, the text is appended. */
class DictationTest {
    @Test
    fun `A21 a recording is transcribed into the draft`() = runBlocking {
        val srv = FakeRentafenServer()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val engine = RentafenEngine(OkHttpRentafenApi(srv.base), MemorySessionStore(), scope, "desktop", { System.currentTimeMillis() })
            engine.redeem(srv.mint())
            var draft = "Hello"
            val done = CompletableDeferred<Unit>()
            // The last lambda gets the transcript, joins it to "Hello" through appendDictation
            // (with a space, as the later assertion expects) and completes done.
            val dict = DictationController(ProofMic(), scope, { engine.transcribe(it) }, { t -> draft = appendDictation(draft, t); done.complete(Unit) })
            dict.toggle()
            // The first toggle starts recording asynchronously; the short delay lets the phase
            // reach RECORDING before it is checked.
            delay(300)
            assertEquals(DictationPhase.RECORDING, dict.phase)
            // Utterances under two seconds are dropped.
            delay(2_100)
            dict.toggle()
            withTimeout(5_000) { done.await() }
            assertEquals("Hello ${srv.transcript}", draft)
            // Exactly one transcribe request: stopping must not send the recording twice.
            assertEquals(1, srv.transcribeCalls)
        } finally {
            // Cancelling the SupervisorJob scope stops anything the controller or engine still
            // runs on it.
            scope.cancel()
            srv.close()
        }
    }
}
