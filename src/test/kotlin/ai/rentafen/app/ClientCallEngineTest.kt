/*
 * Drives the engine's client-call state machine. FakeDeskPhone plays the phone leg, and the fake
 * server's call switches steer the server side. withCall builds a fresh server, scope and
 * signed-in engine with the phone attached, runs the body under a 30 s limit and always tears
 * down. Each test flips a switch or a phone state, then waits on clientCall.state through until.
 */
package ai.rentafen.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The in-app client call (A17, and M3's ring watch) through RentafenEngine against FakeRentafenServer. */
class ClientCallEngineTest {
    /**
     * The finally block cancels the scope and closes the server even when an assertion fails.
     */
    private fun withCall(block: suspend CoroutineScope.(RentafenEngine, FakeRentafenServer, FakeDeskPhone) -> Unit) = runBlocking {
        val srv = FakeRentafenServer()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val engine = RentafenEngine(OkHttpRentafenApi(srv.base), MemorySessionStore(), scope, "desktop", { System.currentTimeMillis() })
            val phone = FakeDeskPhone()
            // The phone is attached before the redeem, so the signed-in engine has it from the
            // start.
            engine.attachClientPhone(phone)
            engine.redeem(srv.mint())
            withTimeout(30_000) { block(engine, srv, phone) }
        } finally {
            scope.cancel()
            srv.close()
        }
    }

    /**
     * Each wait is capped at 8 s, inside withCall's 30 s for the whole test.
     */
    private suspend fun RentafenEngine.until(ok: (ClientCallState) -> Boolean): ClientCallState =
        withTimeout(8_000) { clientCall.state.first(ok) }

    @Test
    fun `A17 call now finds a broker, connects, mutes and hangs up to the ended line`() = withCall { engine, srv, phone ->
        srv.callFree = true; srv.callState = null; srv.callAnswerHeld = true
        engine.clientCall.start(srv.tripId)
        // With the answer held, the call stays in Finding.
        engine.until { it is ClientCallState.Finding }
        // The phone's first Ready (its sign-in) is not taken for a dropped call.
        delay(300)
        // 300 ms later it is still Finding, so the phone's sign-in Ready did not end the call.
        assertIs<ClientCallState.Finding>(engine.clientCall.state.value)
        // Starting the call handed the phone a non-blank token.
        assertTrue(phone.lastToken!!.isNotBlank())
        // Releasing the held answer lets the call connect.
        srv.callAnswerHeld = false
        engine.until { it is ClientCallState.InCall }
        engine.clientCall.setMute(true)
        assertTrue((engine.clientCall.state.value as ClientCallState.InCall).muted)
        engine.clientCall.hangUp()
        engine.until { it is ClientCallState.Ended }
        // Hanging up signs the phone out.
        assertEquals(PhoneState.SignedOut, phone.state.value)
    }

    @Test
    fun `A17 nobody free books a slot whose call-back rings, is declined, and a second one is answered`() = withCall { engine, srv, _ ->
        srv.callFree = false; srv.callState = null
        // When nobody is free, start returns Choose directly, with slots to book.
        val choose = assertIs<ClientCallState.Choose>(engine.clientCall.start(srv.tripId))
        assertTrue(choose.nobodyFree && choose.slots.isNotEmpty())
        // The main window's long poll for rings (M3).
        val rings = launch(Dispatchers.Default) { engine.clientCall.watchRings() }
        engine.bookCall(choose.slots.first().at)
        // Booking a slot ends the call state at once.
        assertIs<ClientCallState.Ended>(engine.clientCall.state.value)
        assertEquals(choose.slots.first().at, srv.callBookedAt)
        // Dismissing clears the ended line so the call-back ring can show.
        engine.clientCall.dismiss()
        engine.until { it is ClientCallState.Ringing }
        engine.clientCall.declineRing()
        // Declining a ring returns the call to Idle.
        assertEquals(ClientCallState.Idle, engine.clientCall.state.value)
        engine.bookCall(choose.slots.last().at)
        engine.clientCall.dismiss()
        engine.until { it is ClientCallState.Ringing }
        // The server is made free and the answer released before answering, so the joined call can
        // connect.
        srv.callFree = true; srv.callAnswerHeld = false
        engine.clientCall.answerRing()
        engine.until { it is ClientCallState.InCall }
        // The fake saw the ring joined.
        assertTrue(srv.ringJoined)
        rings.cancel()
    }

    @Test
    fun `A17 a phone leg that drops after it was up ends the call with its line`() = withCall { engine, srv, phone ->
        srv.callFree = true; srv.callState = null; srv.callAnswerHeld = true
        engine.clientCall.start(srv.tripId)
        // The engine answers the phone's ringing leg.
        phone.ring()
        // Waits until the phone's leg is up.
        withTimeout(5_000) { phone.state.first { it is PhoneState.InCall } }
        // Ready after the leg was up counts as a drop, unlike the first Ready at sign-in in the
        // first test.
        phone.setState(PhoneState.Ready)
        val failed = assertIs<ClientCallState.Failed>(engine.until { it is ClientCallState.Failed })
        assertTrue(failed.message.startsWith("The call dropped"))
    }

    @Test
    fun `A17 a phone that fails in the call winds the server's call up and ends in the client's words`() = withCall { engine, srv, phone ->
        srv.callFree = true; srv.callState = null; srv.callAnswerHeld = false
        engine.clientCall.start(srv.tripId)
        engine.until { it is ClientCallState.InCall }
        phone.setState(PhoneState.Failed("The desk line dropped. Reconnecting…"))
        val ended = assertIs<ClientCallState.Ended>(engine.until { it is ClientCallState.Ended })
        // The phone's own desk wording is not shown to the client.
        assertTrue("desk line" !in ended.line, ended.line)
        // The phone's failure also ended the call on the server.
        assertEquals("ended", srv.callState)
    }
}
