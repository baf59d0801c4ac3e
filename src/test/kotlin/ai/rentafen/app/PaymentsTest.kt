/*
 * Covers the deposit, the pay link, receipts, operator pay and the secure-your-flight steps
 * against FakeRentafenServer. The fake extension sets the server's trip stage by fetching a
 * /__fake/ path. Tests call it both in setup and partway through, to move the trip on while the
 * engine is open. Engine calls then show how the screen state follows, including the offline and
 * on-hold cases.
 */
package ai.rentafen.app

import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Sets the fake's trip stage through its /__fake/ switch (loopback only). */
internal fun FakeRentafenServer.fake(path: String): String = URI("$base/__fake/$path").toURL().readText()

/** A8 deposit screen, pay link, receipts, payments card, operator pay; A9 secure your flight. */
class PaymentsTest {
    @Test
    fun `A8 the deposit is paid by link and its receipt opens from the payments card`() =
        withFlows({ fake("secure?state=fee_due") }) { engine, srv ->
            val fee = assertNotNull(engine.openFee().fee)
            assertEquals("due", fee.state)
            assertTrue(fee.payAvailable)
            assertTrue(engine.payLink()!!.endsWith("/__fake/invoice"))
            srv.fake("fee?state=paid")
            assertTrue(engine.feeReturned().fee!!.paid)
            // Picks the deposit receipt out of the payments card's receipts by its kind.
            val receipt = engine.loadPayments().payments!!.receipts.first { it.kind == "brokerage_fee_receipt" }
            engine.openPaymentReceipt(receipt, null)
            // The receipt opens asynchronously, so the test waits up to eight seconds for a READY
            // document.
            val doc = withTimeoutState(engine) { it.document?.stage == DocStage.READY }.document!!
            assertEquals("Deposit receipt", doc.title)
            assertNotNull(doc.pdf)
        }

    @Test
    fun `A8 offline, the deposit screen keeps what it showed and says why`() =
        withFlows({ fake("secure?state=fee_due") }) { engine, srv ->
            engine.openFee()
            // With the server closed the reload fails, yet the fee keeps its last state and a
            // notice says why.
            srv.close()
            val st = engine.loadFee()
            assertEquals("due", st.fee?.state)
            assertEquals("No connection. Your deposit will load when you are back online.", st.feeNotice)
        }

    @Test
    fun `A8 operator pay - I've paid records it once and the screen moves to told`() =
        withFlows({ journeyStage = "signed"; agreementState = "signed" }) { engine, srv ->
            val pay = assertNotNull(engine.state.value.opPay)
            assertTrue(pay.canNotePaid)
            engine.openPaidSheet()
            engine.pickPaidWhen("yesterday")
            // Confirming sends one note to the server, closes the sheet and moves the state to
            // told.
            val after = engine.confirmOperatorPaid()
            assertNull(after.paidSheet)
            assertEquals("told", after.opPay?.state)
            assertEquals(1, srv.opPayNotes)
            // Told already: the button is gone and the sheet does not open again.
            assertNull(engine.openPaidSheet().paidSheet)
        }

    @Test
    fun `A8 a trip put on hold while the paid sheet is open keeps it open with the team's line`() =
        withFlows({ journeyStage = "signed"; agreementState = "signed" }) { engine, srv ->
            engine.openPaidSheet()
            // Putting the trip on hold while the sheet is open makes confirm keep the sheet with
            // the team's notice and send no note.
            srv.fake("operator_pay?hold=1")
            val sheet = assertNotNull(engine.confirmOperatorPaid().paidSheet)
            assertTrue(sheet.notice!!.contains("looking after this trip"))
            assertEquals(0, srv.opPayNotes)
        }

    @Test
    fun `A9 secure your flight shows the fee step, checks while paying, and moves on once paid`() =
        withFlows({ fake("secure?state=fee_due") }) { engine, srv ->
            val sec = assertNotNull(engine.state.value.homeSecure)
            assertEquals("fee_due", sec.state)
            assertNotNull(sec.current)
            engine.securePayOpened()
            // Opening the pay link at fee_due starts a check keyed by this trip's id.
            assertEquals(srv.tripId, engine.state.value.secureChecking)
            srv.fake("secure?state=preparing")
            // One beat of the screen's checking poll.
            assertEquals("preparing", engine.refresh().homeSecure?.state)
            engine.secureCheckingEnded()
            // Past fee_due, opening the pay link no longer starts a check.
            engine.securePayOpened()
            assertNull(engine.state.value.secureChecking)
        }

    @Test
    fun `A9 on the operator's portal, signing there moves the flight to being checked, paper refused when not offered`() =
        withFlows({ fake("secure?state=ready_to_sign"); fake("signing?route=operator_portal&paper=0") }) { engine, srv ->
            assertEquals("ready_to_sign", engine.state.value.homeSecure?.state)
            assertTrue(engine.portalLink()!!.startsWith("https://"))
            // Paper is not offered on this route, so choosing it only sets a notice and records no
            // paper choice; the portal confirm afterwards clears that notice.
            engine.choosePaper()
            assertNotNull(engine.state.value.feeNotice)
            assertEquals(0, srv.paperChoices)
            assertEquals("being_checked", engine.confirmPortalSigned().homeSecure?.state)
            assertNull(engine.state.value.feeNotice)
        }
}
