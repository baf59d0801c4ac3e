/*
 * Exercises document flows on a signed-in engine. It covers opening the agreement as PDF pages and
 * saving it through DesktopPdfSeam, the step-up code gate on an aged session, refusal and retry in
 * place, sending a signed copy, and a passport scan followed by traveller details. Most tests
 * start from the booked helper, which puts FakeRentafenServer on a signed journey and agreement.
 * The engine's state value is read after each call, and the server's counters and stored values
 * confirm what was actually sent.
 */
package ai.rentafen.app

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** A11 document viewer, A12 signed copy, A13 passport scan and traveller details. */
class DocumentsTest {
    /**
     * Wraps withFlows with the signed journey and agreement stage, so the agreement is there to
     * open.
     */
    private fun booked(block: suspend kotlinx.coroutines.CoroutineScope.(RentafenEngine, FakeRentafenServer) -> Unit) =
        withFlows({ journeyStage = "signed"; agreementState = "signed" }, block)

    @Test
    fun `A11 the agreement opens as PDF pages and saves to a file`() = booked { engine, _ ->
        val doc = assertNotNull(engine.openDocument("agreement").document)
        assertEquals(DocStage.READY, doc.stage)
        val dir = Files.createTempDirectory("rentafen-docs").toFile()
        val seam = DesktopPdfSeam(dir)
        // render(0, 200) draws the first page, and its width must come back as exactly the 200
        // asked for.
        val pdf = seam.open(doc.pdf!!)!!
        assertEquals(2, pdf.pageCount)
        assertEquals(200, pdf.render(0, 200)?.width)
        pdf.close()
        var outcome: DocOutcome? = null
        // save reports through its callback; that outcome is handed to the engine, which keeps it
        // as the document's lastOutcome with code saved.
        seam.save(doc.pdf!!, doc.filename!!) { outcome = it }
        engine.documentOutcome(outcome!!)
        assertEquals("saved", engine.state.value.document?.lastOutcome?.code)
        // The file lands in the seam's directory under the document's own filename.
        assertTrue(File(dir, doc.filename!!).length() > 0)
        dir.deleteRecursively()
    }

    @Test
    fun `A11 documents wait for a step-up code on an aged session, then open`() = booked { engine, srv ->
        srv.fake("age")
        assertEquals(DocStage.STEP_UP, engine.openDocument("agreement").document?.stage)
        assertTrue(engine.documentStepUp()!!.stepUpOpen)
        // A two-digit code is refused with a notice asking for six digits; only the code the
        // server emailed brings the document to READY.
        engine.verifyStepUp("12")
        assertEquals("Enter the six digits from the email.", engine.state.value.stepUpNotice)
        engine.verifyStepUp(srv.emailedStepUpCode()!!)
        assertEquals(DocStage.READY, engine.state.value.document?.stage)
    }

    @Test
    fun `A11 a document not ready is refused in place and retry opens it once ready`() = booked { engine, srv ->
        srv.documentPdfRefusal = "not_ready"
        val refused = engine.openDocument("agreement").document!!
        assertEquals(DocStage.REFUSED, refused.stage)
        assertEquals("This document is being checked. It opens here once it is ready.", refused.line)
        // With the refusal cleared, retryDocument reopens the same document, now READY.
        srv.documentPdfRefusal = null
        assertEquals(DocStage.READY, engine.retryDocument()?.document?.stage)
    }

    @Test
    fun `A12 a signed PDF is picked, previewed and sent`() =
        withFlows({ fake("secure?state=ready_to_sign"); fake("signing?route=wet_ink_scan") }) { engine, srv ->
            engine.openSignedCopy()
            // Sending before any file is added only sets a notice.
            engine.sendSignedCopy()
            assertEquals("Add a photo of each page, or the signed PDF.", engine.state.value.signedCopy?.notice)
            // Bytes that are not a PDF are refused with a notice; SpecimenPdf.build then gives a
            // PDF that is accepted.
            engine.addSignedCopyFile("not a pdf".encodeToByteArray())
            assertEquals("Only a PDF, or a photo of each page, can be added.", engine.state.value.signedCopy?.notice)
            engine.addSignedCopyFile(SpecimenPdf.build("Signed agreement"))
            assertEquals(DocStage.READY, engine.previewSignedCopy().document?.stage)
            engine.closeDocument()
            // The team's check wants it again: the copy starts over with their line.
            srv.signedCopyCheckFail = "Page 2 is hard to read."
            val again = engine.sendSignedCopy().signedCopy!!
            assertTrue(again.rescan && again.pdf == null)
            assertEquals("Page 2 is hard to read.", again.notice)
            srv.signedCopyCheckFail = null
            engine.addSignedCopyFile(SpecimenPdf.build("Signed agreement"))
            val sent = engine.sendSignedCopy()
            // A successful send clears the signed-copy state and raises a wallet notice. The
            // server counted two files, one from the send that failed its check and one from this
            // send, and moved the agreement to being_checked.
            assertNull(sent.signedCopy)
            assertNotNull(sent.walletNotice)
            assertEquals(2, srv.signedCopyFiles)
            assertEquals("being_checked", srv.agreementState)
        }

    @Test
    fun `A13 a passport photo is uploaded and the traveller's details are checked and saved`() =
        withFlows({ journeyStage = "booked" }) { engine, srv ->
            engine.openScan(ScanKind.PASSPORT, CameraAccess.GRANTED)
            // 100 zero bytes are not a usable image, so the scan stays in REVIEW with a refusal
            // notice; scanRetake clears it for a new capture.
            engine.scanCaptured(ByteArray(100))
            val refused = engine.scanUse().scan!!
            assertEquals(ScanStage.REVIEW, refused.stage)
            assertTrue(refused.notice!!.startsWith("That file cannot be used."))
            engine.scanRetake()
            engine.scanCaptured(syntheticPassportJpeg())
            // A usable passport image clears the scan state, and the server now has a passport on
            // file.
            assertNull(engine.scanUse().scan)
            assertTrue(srv.passportOnFile)

            engine.loadTravellers()
            engine.openTravellerForm(0)
            // A blank name and an empty date give no detail at all, so saving is refused before
            // any field is checked.
            engine.editTravellerForm { it.copy(name = " ", dob = "") }
            engine.saveTravellerForm()
            assertEquals("Add at least one detail first.", engine.state.value.travellerForm?.notice)
            engine.editTravellerForm { it.copy(name = "Alex Traveller", dob = "31/02/1980", nationality = "gb") }
            // 31/02/1980 is not a real date, so only DOB is flagged; 29/02/1980 passes because
            // 1980 is a leap year.
            assertEquals(setOf(TravellerField.DOB), engine.saveTravellerForm().travellerForm?.problems)
            engine.editTravellerForm { it.copy(dob = "29/02/1980") }
            val saved = engine.saveTravellerForm()
            assertNull(saved.travellerForm)
            // The saved record uses an ISO date and upper-cased nationality: 29/02/1980 becomes
            // 1980-02-29 and gb becomes GB.
            assertEquals(mapOf("full_name" to "Alex Traveller", "date_of_birth" to "1980-02-29", "nationality" to "GB"),
                srv.savedDetails[0]?.filterKeys { it in setOf("full_name", "date_of_birth", "nationality") })
        }
}
