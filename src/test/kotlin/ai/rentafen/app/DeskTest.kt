/*
 * Tests the desk engine with OkHttpDeskApi and FileDeskStore in a temp folder against
 * FakeDeskServer, plus the app engine's Desk tab. The desk helper gives each test a fresh server,
 * folder and scope, under 30 s, and always cleans up. Desk.engine builds a new engine over the
 * same folder, so a restart can be played out. onShift signs in with a minted link, starts the
 * shift and waits for READY. Most checks read state.value right after a suspend action; until is
 * used only where the server pushes a change, such as an inbound ring.
 */
package ai.rentafen.app

import java.io.File
import java.nio.file.Files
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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject

/** The desk (D1, D2, D4) through DeskEngine + OkHttpDeskApi + FileDeskStore against FakeDeskServer, and the app's Desk tab (A20). */
class DeskTest {
    private class Desk(val srv: FakeDeskServer, val dir: File, val scope: CoroutineScope) {
        /**
         * Each call makes a new engine over the same server, folder and scope. pollMs of 200 keeps
         * the engine's polling quick in tests.
         */
        fun engine() = DeskEngine(OkHttpDeskApi(srv.base), FileDeskStore(dir), scope, { System.currentTimeMillis() }, pollMs = 200)
    }

    private fun desk(block: suspend Desk.() -> Unit) = runBlocking {
        val srv = FakeDeskServer()
        val dir = Files.createTempDirectory("desk").toFile()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The finally block cancels the scope, closes the server and deletes the folder, even when
        // the test fails.
        try { withTimeout(30_000) { Desk(srv, dir, scope).block() } } finally { scope.cancel(); srv.close(); dir.deleteRecursively() }
    }

    /**
     * Waits up to 8 s for a desk state that matches.
     */
    private suspend fun DeskEngine.until(ok: (DeskUi) -> Boolean): DeskUi = withTimeout(8_000) { state.first(ok) }

    /** A signed-in desk with its shift started. */
    private suspend fun Desk.onShift(): DeskEngine = engine().apply { redeem(srv.mint()); startShift(); until { it.mode == DeskMode.READY } }

    @Test
    fun `D1 pair with a desk link, keep the device across a restart, start, break and end the shift`() = desk {
        val first = engine()
        first.redeem(srv.mint())
        // Redeeming signs the desk in, but the shift has not started yet.
        assertEquals(DeskMode.NOT_STARTED, first.state.value.mode)
        assertEquals("Sam", first.state.value.agentName)
        val device = first.deviceId()
        // The device id is made on pairing and starts with vd_.
        assertTrue(device.startsWith("vd_"))
        // Restart: a new engine over the same folder is signed in on the same device.
        val desk = engine()
        // A new engine stays in LOADING until its first refresh.
        assertEquals(DeskMode.LOADING, desk.state.value.mode)
        // The same folder gives the same device id.
        assertEquals(device, desk.deviceId())
        desk.refresh()
        assertEquals(DeskMode.NOT_STARTED, desk.state.value.mode)
        desk.startShift()
        assertEquals(DeskMode.READY, desk.state.value.mode)
        assertTrue(desk.state.value.dayOpen)
        desk.takeBreak(15)
        assertEquals(DeskMode.BREAK, desk.state.value.mode)
        assertNotNull(desk.state.value.breakUntil)
        // The end-of-shift line reads 0 logged today · 4 to call, since nothing was logged.
        desk.endShift()
        assertEquals(DeskMode.SHIFT_ENDED, desk.state.value.mode)
        assertEquals("0 logged today · 4 to call", desk.state.value.progressLine)
    }

    @Test
    fun `D2 the board - day plan, next card, an outcome is required, notes, save and next`() = desk {
        val desk = onShift()
        // The day plan has 2 appointments.
        assertEquals(2, desk.state.value.day!!.arr("appointments").size)
        desk.next()
        assertEquals(DeskMode.CARD, desk.state.value.mode)
        assertEquals("c_1001", desk.state.value.card!!.str("card_id"))
        // Saving without an outcome is refused and the same card stays.
        desk.saveAndNext()
        assertEquals("Pick an outcome first.", desk.state.value.error)
        assertEquals("c_1001", desk.state.value.card!!.str("card_id"))
        desk.pickOutcome("call_back")
        // call_back also needs a time, so this save is refused too.
        desk.saveAndNext()
        assertEquals("Pick a time to call back.", desk.state.value.error)
        desk.pickOutcome("wants_options")
        // The note has spaces at both ends; the server receives it trimmed.
        desk.setNote("  Wants option A held.  ")
        desk.saveAndNext()
        assertEquals("Wants option A held.", srv.outcomes.single().str("note"))
        with(desk.state.value) {
            assertEquals("c_1002", card!!.str("card_id"))
            // The next card starts with no outcome, an empty note and no error, and the progress
            // line moves from 0/4 to 1/3.
            assertNull(outcome); assertEquals("", note); assertNull(error)
            assertEquals("1 logged today · 3 to call", progressLine)
        }
    }

    @Test
    fun `D2 confirm an option starts the undo countdown, and undo inside it frees the option`() = desk {
        val desk = onShift()
        desk.next()
        desk.pickConfirmOption("B")
        // openConfirm shows the sheet for the option picked before it.
        desk.openConfirm()
        assertEquals("B", desk.state.value.confirmSheet!!.str("option_letter"))
        desk.commitConfirm()
        with(desk.state.value) {
            assertNull(confirmSheet)
            assertEquals("pending", card!!.str("confirm_state"))
            // The countdown the card shows: 600 s less the whole seconds since the fetch.
            assertEquals(588L, confirmSecondsLeft(card, confirmFetchedAt, confirmFetchedAt + 12_900))
        }
        desk.undoConfirm()
        assertEquals("available", desk.state.value.card!!.str("confirm_state"))
        // After the undo the card is available again, and the countdown reads 0.
        assertEquals(0L, confirmSecondsLeft(desk.state.value.card, desk.state.value.confirmFetchedAt, System.currentTimeMillis()))
        // Nothing pending any more: a second undo is refused with the server's message.
        desk.undoConfirm()
        assertEquals("There is nothing to undo on this card.", desk.state.value.error)
    }

    @Test
    fun `D4 inbound caller with no trip - a find misses, the goal is recorded once, finish`() = desk {
        val desk = onShift()
        // The fake rings a caller with no trip; the ring is pushed, so the test waits for INBOUND.
        srv.ringInbound("none")
        desk.until { it.mode == DeskMode.INBOUND }
        desk.findInboundTrip()
        // A find with no fields set asks for the caller's details.
        assertEquals("Ask for their first name and where they are flying from and to.", desk.state.value.error)
        // The party size is entered as 3a; it reaches the server as 3.
        mapOf("first" to "Ana", "from" to "Lisbon", "to" to "Nice", "date" to "2026-11-20", "pax" to "3a").forEach { (k, v) -> desk.setInboundField(k, v) }
        // With those details the find returns false and flags the trip as not found.
        assertEquals(false, desk.findInboundTrip())
        assertTrue(desk.state.value.inboundNotFound)
        desk.setInboundField("return", "23/11/2026")
        // A return date written as 23/11/2026 is refused.
        assertFalse(desk.recordInboundEnquiry())
        assertEquals("Dates as YYYY-MM-DD, for example 2026-11-20.", desk.state.value.error)
        desk.setInboundField("return", "2026-11-23")
        assertTrue(desk.recordInboundEnquiry())
        assertEquals(3, srv.inboundEnquiry!!.int_("pax"))
        assertEquals("2026-11-23", srv.inboundEnquiry!!.str("return_date"))
        // A second enquiry on the same call is refused.
        assertFalse(desk.recordInboundEnquiry())
        assertEquals("This call already has an enquiry.", desk.state.value.error)
        desk.next() // Next on the inbound screen finishes it.
        // Finishing the inbound call returns the desk to READY with no inbound left.
        desk.until { it.mode == DeskMode.READY && it.inbound == null }
    }

    @Test
    fun `D4 inbound caller with several trips - pick one and its card opens`() = desk {
        val desk = onShift()
        // The fake desk API's switch, as a user of the desk window rings it.
        java.net.URL("${srv.base}/__fake/inbound?ring=several").readText()
        val ringing = desk.until { it.mode == DeskMode.INBOUND }
        assertEquals(2, ringing.inbound!!.arr("choices").size)
        // The second choice's trip is picked, and its card opens.
        assertTrue(desk.pickInboundTrip(srv.inboundChoices[1].first))
        assertEquals(DeskMode.CARD, desk.state.value.mode)
        assertEquals("c_1005", desk.state.value.card!!.str("card_id"))
        // A trip id that is not among the choices is refused.
        assertFalse(desk.pickInboundTrip("RF-0000-X"))
        assertEquals("That trip is not one of the choices.", desk.state.value.error)
    }

    @Test
    fun `D1 a used or unknown link is refused and the desk stays signed out`() = desk {
        val link = srv.mint()
        // The first engine uses the link up.
        engine().redeem(link)
        // This engine has a memory store, so it starts signed out.
        val other = DeskEngine(OkHttpDeskApi(srv.base), MemoryDeskStore(), scope, { System.currentTimeMillis() })
        // A used link and an unknown link give the same message.
        for (l in listOf(link, "dsk_l_unknown")) {
            other.redeem(l)
            assertEquals(DeskMode.SIGNED_OUT, other.state.value.mode)
            assertEquals("That sign-in link has been used or has expired.", other.state.value.signInError)
        }
    }

    @Test
    fun `D1 a session ended elsewhere signs the desk out and forgets it on disk, keeping the device id`() = desk {
        val desk = onShift()
        // Reads the stored session so the test can end it directly through the API, as if from
        // elsewhere.
        val s = FileDeskStore(dir).load()!!
        val device = desk.deviceId()
        assertTrue(OkHttpDeskApi(srv.base).post("/api/v1/desk/session/end", JsonObject(emptyMap()), s).ok)
        // The next server call finds the session ended and signs the desk out.
        desk.next()
        assertEquals(DeskMode.SIGNED_OUT, desk.state.value.mode)
        assertEquals("You have been signed out of the desk on this device.", desk.state.value.signInError)
        // The stored session is gone from disk.
        assertNull(FileDeskStore(dir).load())
        // The device id survives the sign-out.
        assertEquals(device, FileDeskStore(dir).deviceId())
    }

    @Test
    fun `A20 a desk-granted sign-in lands on the Desk tab with the desk signed in, others do not`() = runBlocking {
        val app = FakeRentafenServer()
        val deskSrv = FakeDeskServer().also { app.desk = it }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Each app engine's desk gets its own folder.
        val dirs = List(2) { Files.createTempDirectory("desk").toFile() }
        try {
            withTimeout(30_000) {
                // granted signs in as the desk agent by email code; plain signs in with a pairing
                // link.
                val (granted, plain) = dirs.map { dir ->
                    val engine = RentafenEngine(OkHttpRentafenApi(app.base), MemorySessionStore(), scope, "desktop", { System.currentTimeMillis() })
                    // As the main window joins it: the desk on the app's API base, which passes desk paths on.
                    DeskEngine(OkHttpDeskApi(app.base), FileDeskStore(dir), scope, { System.currentTimeMillis() }).also { engine.attachDesk(it) }
                    engine
                }
                granted.requestCode(app.deskAgentEmail)
                granted.verifyCode(app.emailedCode(app.deskAgentEmail)!!)
                // The tab bar shows Desk, and past the first run the app lands on it.
                assertEquals(Tab.entries, visibleTabs(granted.state.value))
                granted.finishFirstRun()
                assertEquals("desk", granted.state.value.screen)
                val d = granted.desk!!.until { it.mode == DeskMode.NOT_STARTED }
                assertEquals("Sam", d.agentName)
                // The app signed the desk in by minting exactly one desk session.
                assertEquals(1, app.deskSessionsMinted)
                // A revoked grant leaves the Desk tab and drops the desk's app session.
                app.deskGranted = false
                granted.refresh()
                assertEquals(Tab.TRIPS, granted.state.value.tab)
                assertTrue(Tab.DESK !in visibleTabs(granted.state.value))
                assertEquals(DeskMode.SIGNED_OUT, granted.desk!!.state.value.mode)
                plain.redeem(app.mint())
                // A plain sign-in never shows the Desk tab, and its desk stays signed out.
                assertTrue(Tab.DESK !in visibleTabs(plain.state.value))
                assertEquals(Tab.TRIPS, plain.state.value.tab)
                assertEquals(DeskMode.SIGNED_OUT, plain.desk!!.state.value.mode)
            }
        } finally { scope.cancel(); deskSrv.close(); app.close(); dirs.forEach { it.deleteRecursively() } }
    }
}
