/*
 * Holds the shared withFlows harness and the A6 options tests. withFlows builds a RentafenEngine
 * on a fresh FakeRentafenServer set up by the setup lambda, redeems a minted link and finishes the
 * first run. It then runs the body under a 30-second timeout and cancels the scope and closes the
 * server whatever happens. The options tests put three options on the server and drive choosing,
 * confirming, undoing, withdrawing, declining, sharing and polling through the engine, checking
 * both its state and what the server recorded.
 */
package ai.rentafen.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first

/**
 * The engine as the proof runs build it, signed in against a fresh fake set up by [setup].
 * Shared by the flow tests (A6 to A14, A22).
 */
internal fun withFlows(
    setup: FakeRentafenServer.() -> Unit = {},
    block: suspend CoroutineScope.(RentafenEngine, FakeRentafenServer) -> Unit,
) = withFlows(setup, null, block)

/**
 * The setup lambda runs on the server before any request; prefs is passed through to the engine
 * and is null from the three-argument overload.
 */
internal fun withFlows(
    setup: FakeRentafenServer.() -> Unit,
    prefs: net.seq1.kit.ui.KeyValueStore?,
    block: suspend CoroutineScope.(RentafenEngine, FakeRentafenServer) -> Unit,
) = runBlocking {
    val srv = FakeRentafenServer().apply(setup)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
        val engine = RentafenEngine(OkHttpRentafenApi(srv.base), MemorySessionStore(), scope, "desktop", { System.currentTimeMillis() }, prefs)
        // The engine is redeemed and past its first run before the body, so every test starts
        // signed in.
        engine.redeem(srv.mint())
        engine.finishFirstRun()
        // Caps each body at 30 seconds so a stuck call fails the test instead of stalling it.
        withTimeout(30_000) { block(engine, srv) }
    } finally {
        scope.cancel()
        srv.close()
    }
}

/** A6 options: pick, detail, compare, choose/undo, decline with reason, share, polling. */
class OptionsTest {
    private fun options(block: suspend CoroutineScope.(RentafenEngine, FakeRentafenServer) -> Unit) =
        withFlows({ journeyStage = "options"; optionCount = 3 }, block)

    @Test
    fun `A6 options are shown, compared, chosen, undone and one declined with a reason`() = options { engine, srv ->
        val opts = assertNotNull(engine.state.value.homeOptions)
        assertEquals(3, opts.options.size)
        assertTrue(engine.state.value.optionsPaneShown)
        // Takes the first two of the three options: a is chosen and b is declined.
        val (a, b) = opts.options
        assertTrue(engine.openOptionDetail(a.id))
        assertEquals(a.id, engine.state.value.optionDetail)
        assertNotNull(opts.pick)
        assertTrue(engine.openCompare().compare!!.columns.size >= 2)
        engine.selectCompareColumn(a.id)
        assertEquals(a.id, engine.state.value.compareSelected)

        // Chosen from the compare view: it closes back onto the trip.
        assertEquals(ChoosePhase.READY, engine.chooseOption(a.id).choose?.phase)
        // Confirming from the compare view records the choice and closes compare; the undo after
        // it clears the choice with one server undo call.
        val after = engine.confirmChoice()
        assertEquals(a.id, assertNotNull(after.choice).optionId)
        assertFalse(after.compareOpen)
        assertNull(engine.undoChoice().choice)
        assertEquals(1, srv.undoCalls)

        engine.openDecline(b.id)
        val sheet = assertNotNull(engine.state.value.decline?.sheet)
        engine.pickDeclineReason(sheet.reasons.first())
        assertNull(engine.confirmDecline().decline)
        assertEquals(sheet.reasons.first(), srv.declinedOptions[b.id])
    }

    @Test
    fun `A6 once the undo window has ended the choice is withdrawn instead`() = options { engine, srv ->
        val id = engine.state.value.homeOptions!!.options.first().id
        engine.chooseOption(id); engine.confirmChoice()
        // Once the undo window has ended, the choice can only be withdrawn: undoChoice then clears
        // it with no undo call, and the server keeps no chosen state.
        engine.choiceWindowEnded()
        assertTrue(engine.state.value.choice!!.canWithdraw)
        assertNull(engine.undoChoice().choice)
        assertEquals(0, srv.undoCalls)
        assertNull(srv.chosenState)
    }

    @Test
    fun `A6 share an option by email and by link`() = options { engine, _ ->
        val id = engine.state.value.homeOptions!!.options.first().id
        val share = engine.openShare(id).share
        assertEquals(SharePhase.READY, share?.phase)
        // The price line is the bare price; the sheet's line says "all in" once.
        assertTrue(share!!.sheet!!.optionLine.endsWith(" all in") && "all in all in" !in share.sheet!!.optionLine, share.sheet!!.optionLine)
        engine.shareByEmail()
        // Sharing by email with no address only sets a message; with one address it reports sent.
        assertEquals("Add at least one email address.", engine.state.value.share?.message)
        engine.setShareEmails("friend@example.com")
        assertTrue(engine.shareByEmail().share!!.sent)
        assertTrue(engine.shareLink()!!.startsWith("https://"))
    }

    @Test
    fun `A6 a paused trip blocks choosing with the server's reason`() = options { engine, srv ->
        srv.chooseRefusal = "Paused by the team."
        val id = engine.state.value.homeOptions!!.options.first().id
        val c = engine.chooseOption(id).choose!!
        assertEquals(ChoosePhase.BLOCKED, c.phase)
        assertEquals("Paused by the team.", c.message)
        assertNull(engine.confirmChoice().choice)
    }

    @Test
    fun `A6 a decline is not sent before a reason is picked, and an unknown reason is not taken`() = options { engine, srv ->
        val id = engine.state.value.homeOptions!!.options.first().id
        engine.openDecline(id)
        // A reason not in the sheet's list is not taken, so confirming leaves the sheet open and
        // nothing reaches the server.
        engine.pickDeclineReason("not one of the listed reasons")
        assertNull(engine.state.value.decline?.reason)
        assertNotNull(engine.confirmDecline().decline)
        assertTrue(srv.declinedOptions.isEmpty())
    }

    @Test
    fun `A6 options polling picks up new options on the home trip`() = options { engine, srv ->
        assertTrue(engine.optionsPollable(engine.state.value))
        // The first poll runs before the server changes; only the poll after optionCount rises to
        // four must return true and bring four options into state.
        engine.pollOptionsSignal()
        srv.optionCount = 4
        assertTrue(engine.pollOptionsSignal())
        assertEquals(4, engine.state.value.homeOptions?.options?.size)
    }
}

/** Waits (bounded) until the engine's state satisfies [ok]. */
internal suspend fun withTimeoutState(engine: RentafenEngine, ok: (AppState) -> Boolean): AppState =
    kotlinx.coroutines.withTimeout(8_000) { engine.state.first(ok) }
