/*
 * Tests trip changes once a trip is booked or being enquired about. Each test starts the app
 * through withFlows with the fake server set to a stage. It then calls engine methods that open
 * sheets, set fields and send requests. Each call returns a Boolean or the new state, and the test
 * reads what the fake server recorded (changeStatus, refundState). Refusals are shown by false and
 * a notice in state, never by an exception.
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** A14 trip edit, change request, cancel request and terms, withdraw enquiry, refund address. */
class TripChangeTest {
    /**
     * Runs the block with the fake server's journey at "booked", so every test using it starts on
     * a booked trip.
     */
    private fun booked(block: suspend kotlinx.coroutines.CoroutineScope.(RentafenEngine, FakeRentafenServer) -> Unit) =
        withFlows({ journeyStage = "booked" }, block)

    @Test
    fun `A14 a booked trip's fields are locked, a change request is checked, sent and withdrawn`() = booked { engine, srv ->
        // Booked: the fields are locked and the way on is Request a change.
        val sheet = assertNotNull(engine.openEditTrip().editSheet)
        assertFalse(sheet.anyEditable)
        // Changing a locked field returns false rather than throwing.
        assertFalse(engine.changeTripField(sheet.fields.first().key))

        assertTrue(engine.openChangeSheet())
        assertTrue(engine.setChangeKind("time"))
        engine.setChangeValue("9:30")
        // The first time given is refused: sending returns false and a notice is set. The next
        // line gives a time that is accepted.
        assertFalse(engine.sendChangeRequest())
        assertNotNull(engine.state.value.changeNotice)
        engine.setChangeValue("11:00")
        assertTrue(engine.sendChangeRequest())
        // A successful send closes the sheet, records "sent" on the server and puts a card for the
        // change in state.
        assertFalse(engine.state.value.changeSheetOpen)
        assertEquals("sent", srv.changeStatus)
        assertNotNull(engine.state.value.tripChange?.card)
        // Withdrawing is done through changeAction with its action key; the server then records
        // "withdrawn".
        assertTrue(engine.changeAction("withdraw"))
        assertEquals("withdrawn", srv.changeStatus)
    }

    @Test
    fun `A14 a default kind beyond the four chips falls back to the first chip`() {
        // Five kinds are given on purpose, one more than the sheet keeps.
        val kinds = listOf("time", "date", "passengers", "luggage", "catering")
        val sheet = assertNotNull(TripChangeView.sheetFrom(buildJsonObject {
            put("title", JsonPrimitive("Request a change"))
            put("send_label", JsonPrimitive("Send"))
            put("default_kind", JsonPrimitive("catering"))
            put("kinds", JsonArray(kinds.map { k ->
                buildJsonObject {
                    put("key", JsonPrimitive(k))
                    put("chip", JsonPrimitive(k))
                }
            }))
        }))
        // sheetFrom keeps only the first four kinds in their given order, dropping "catering".
        assertEquals(kinds.take(4), sheet.kinds.map { it.key })
        // The default "catering" was dropped with the fifth chip, so the default falls back to the
        // first kept kind, "time".
        assertEquals("time", sheet.defaultKind)
    }

    @Test
    fun `A14 an answered change is agreed only when the operator can do it, else kept`() = booked { engine, srv ->
        srv.fake("change?status=answered&can=0")
        engine.loadChange()
        // With can=0 agreeing is refused with a notice, while keeping is still taken.
        assertFalse(engine.changeAction("agree"))
        assertNotNull(engine.state.value.changeNotice)
        assertTrue(engine.changeAction("keep"))
        assertEquals("kept", srv.changeStatus)
        // The same answer with can=1 lets agree through, and the server records "agreed".
        srv.fake("change?status=answered&can=1")
        engine.loadChange()
        assertTrue(engine.changeAction("agree"))
        assertEquals("agreed", srv.changeStatus)
    }

    @Test
    fun `A14 cancel terms are shown, a cancel request is sent with a note and withdrawn`() = booked { engine, _ ->
        val cancel = assertNotNull(engine.openCancel().tripCancel)
        assertNotNull(cancel.cancel)
        engine.openCancelSheet("cancel")
        engine.setCancelNote("Plans changed")
        // The note set just before is sent with the request. Success closes the sheet and leaves
        // the request in state.
        assertTrue(engine.sendCancelRequest())
        assertFalse(engine.state.value.cancelOpen)
        assertNotNull(engine.state.value.tripCancel?.request)
        assertTrue(engine.withdrawCancelRequest())
        // Nothing left to withdraw: refused with the server's line.
        assertFalse(engine.withdrawCancelRequest())
        assertNotNull(engine.state.value.cancelNotice)
    }

    @Test
    fun `A14 an enquiry before booking is withdrawn`() = withFlows({ journeyStage = "options" }) { engine, _ ->
        assertEquals("withdraw", engine.openCancel().tripCancel?.exit)
        assertTrue(engine.withdrawEnquiry())
        assertEquals(null, engine.state.value.tripCancel?.exit)
    }

    @Test
    fun `A14 a refund address is refused when malformed and taken when valid`() =
        withFlows({ fake("refund?state=btc_address") }) { engine, srv ->
            assertTrue(engine.state.value.homeRefund()?.wantsAddress == true)
            engine.openRefundAddress()
            assertTrue(engine.state.value.refundAddressOpen)
            engine.setRefundAddress("not-an-address")
            // A malformed address returns false, keeps the sheet open and sets refundNotice.
            assertFalse(engine.sendRefundAddress())
            assertNotNull(engine.state.value.refundNotice)
            engine.setRefundAddress("bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq")
            // A valid address is taken: the sheet closes and the fake moves to "btc_received".
            assertTrue(engine.sendRefundAddress())
            assertFalse(engine.state.value.refundAddressOpen)
            assertEquals("btc_received", srv.refundState)
        }
}
