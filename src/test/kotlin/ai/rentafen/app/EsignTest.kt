/*
 * Walks through in-app e-signing of the agreement with a JVM software signing key. It covers the
 * read, consent, sign and result stages, a seal refusal, a step-up gate, a key deleted before
 * signing, the server's key check, enrolment by the desktop window's engine, and the case with no
 * key. The esign helper sets FakeRentafenServer to a ready-to-sign trip on the in-app route, then
 * installs and enrols the key, so every body starts registered. Stage changes are read back from
 * the engine's state after each call.
 */
package ai.rentafen.app

import ai.rentafen.app.desktop.JvmSoftwareSigningKey
import ai.rentafen.app.desktop.testSignatureStrokes
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope

/** A10 e-sign the agreement with the device signing key (as EsignMcp gives the desktop one), step-up, enrolment. */
class EsignTest {
    /**
     * Enrolment must report REGISTERED, so no test body runs without an enrolled key.
     */
    private fun esign(block: suspend CoroutineScope.(RentafenEngine, FakeRentafenServer) -> Unit) =
        withFlows({ fake("secure?state=ready_to_sign"); fake("signing?route=in_app_esign") }) { engine, srv ->
            engine.signingKey = JvmSoftwareSigningKey()
            assertEquals(SigningKeyStatus.REGISTERED, engine.enrolSigningKey())
            block(engine, srv)
        }

    /**
     * The current e-sign stage, null when no e-sign state is present.
     */
    private fun RentafenEngine.stage() = state.value.esign?.stage

    @Test
    fun `A10 read, consent, name and signature, signed with the device key`() = esign { engine, srv ->
        assertEquals(EsignStage.READ, engine.openEsign().esign?.stage)
        // Continue stays locked until the last page was reached.
        engine.esignContinueFromRead()
        assertEquals(EsignStage.READ, engine.stage())
        engine.esignReachedEnd()
        assertEquals(EsignStage.CONSENT, engine.esignContinueFromRead().esign?.stage)
        // Declining consent keeps the stage at CONSENT; only true moves on to SIGN.
        engine.esignConsent(false)
        assertEquals(EsignStage.CONSENT, engine.stage())
        assertEquals(EsignStage.SIGN, engine.esignConsent(true).esign?.stage)
        engine.esignName("Morgan Tester")
        // A typed name alone cannot sign; canSign turns true only once the strokes from
        // testSignatureStrokes are added.
        assertFalse(engine.state.value.esign!!.canSign)
        testSignatureStrokes().forEach(engine::esignStroke)
        assertTrue(engine.state.value.esign!!.canSign)
        val signed = engine.esignSign().esign
        assertEquals(EsignStage.RESULT, signed?.stage)
        assertEquals("signed", signed?.status)
        assertEquals("signed", srv.esignStatus)
        assertEquals("Morgan Tester", srv.esignSignedName)
        // Reopening draws the result from the stored state; nothing begins again.
        engine.closeEsign()
        val begins = srv.esignBegins
        assertEquals(EsignStage.RESULT, engine.openEsign().esign?.stage)
        assertEquals(begins, srv.esignBegins)
    }

    @Test
    fun `A10 seal unavailable ends on the paper card`() = esign { engine, srv ->
        srv.esignSealUnavailable = true
        engine.openEsign(); engine.esignReachedEnd(); engine.esignContinueFromRead(); engine.esignConsent(true)
        engine.esignName("Morgan Tester")
        testSignatureStrokes().forEach(engine::esignStroke)
        val e = engine.esignSign().esign!!
        assertEquals(EsignStage.REFUSED, e.stage)
        // The refusal carries the server's reason, and the server's e-sign status never becomes
        // signed.
        assertEquals("seal_unavailable", e.reason)
        assertFalse(srv.esignStatus == "signed")
    }

    @Test
    fun `A10 an aged session asks for a code first, a wrong code is refused, the right one reopens signing`() = esign { engine, srv ->
        srv.fake("age")
        val refused = engine.openEsign().esign!!
        assertEquals("step_up", refused.reason)
        assertTrue(engine.esignStepUp().stepUpOpen)
        // Picks a code certain to differ from the emailed one: 000000, or 111111 if 000000 happens
        // to be the real code.
        engine.verifyStepUp("000000".takeIf { it != srv.emailedStepUpCode() } ?: "111111")
        assertEquals("That code is not right. Check the latest email and try again.", engine.state.value.stepUpNotice)
        engine.verifyStepUp(assertNotNull(srv.emailedStepUpCode()))
        // The right code closes the step-up prompt, and the flow resumes at READ.
        assertFalse(engine.state.value.stepUpOpen)
        assertEquals(EsignStage.READ, engine.stage())
    }

    @Test
    fun `A10 a device key lost before signing signs nothing and marks the key gone`() = esign { engine, srv ->
        engine.openEsign(); engine.esignReachedEnd(); engine.esignContinueFromRead(); engine.esignConsent(true)
        engine.esignName("Morgan Tester")
        testSignatureStrokes().forEach(engine::esignStroke)
        // Deleting the key after the strokes makes esignSign fail on the device. The stage stays
        // SIGN with a line about the lost key, the key status drops to NONE, and the server gets
        // no signed name.
        engine.signingKey!!.delete()
        val st = engine.esignSign()
        assertEquals(EsignStage.SIGN, st.esign?.stage)
        assertTrue(st.esign!!.line!!.startsWith("Your signing key for this device is gone"))
        assertEquals(SigningKeyStatus.NONE, st.signingKey)
        assertEquals(null, srv.esignSignedName)
    }

    @Test
    fun `A10 an enrolled device key passes the server's key check`() = esign { engine, _ ->
        val check = assertNotNull(engine.checkSigningKey())
        assertTrue(check.ok)
        // The server's verdict is in the result's verified field.
        assertEquals(true, check.result.bool("verified"))
    }

    @Test
    fun `A10 the window's engine enrols its own signing key and may begin signing`() = kotlinx.coroutines.runBlocking {
        FakeRentafenServer().use { srv ->
            val dir = java.nio.file.Files.createTempDirectory("rentafen-esign").toFile()
            // The host is installed on Kit before desktopEngine builds the window's engine from
            // the same directory.
            net.seq1.kit.ui.Kit.install(ai.rentafen.app.desktop.DesktopRentafenHost(dir))
            // Sets the two trip switches with plain GET requests, as the fake helper does, because
            // this test does not go through withFlows.
            listOf("secure?state=ready_to_sign", "signing?route=in_app_esign").forEach { java.net.URL("${srv.base}/__fake/$it").readText() }
            val engine = ai.rentafen.app.desktop.desktopEngine(dir, srv.base)
            engine.redeem(srv.mint())
            assertEquals(SigningKeyStatus.REGISTERED, engine.enrolSigningKey())
            assertEquals(EsignStage.READ, engine.openEsign().esign?.stage)
        }
    }

    @Test
    fun `A10 without a device signing key enrolment reports unsupported`() = withFlows { engine, _ ->
        engine.signingKey = null
        assertEquals(SigningKeyStatus.UNSUPPORTED, engine.enrolSigningKey())
        assertEquals(SigningKeyStatus.UNSUPPORTED, engine.state.value.signingKey)
    }
}
