/*
 * Builds a JSON snapshot of the e-signing state and drives a scripted run of the e-signing flow
 * against a fake server for desktop checks. esignJson flattens the app state's esign section into
 * plain fields. testSignatureStrokes supplies synthetic ink. esignProof walks the engine through
 * Read, Agree, Sign and the result card, takes screenshots through the shot callback and reports
 * broken expectations through fail. It changes shared server fields and the engine's signing key,
 * then puts them back in its finally block.
 */
package ai.rentafen.app.desktop

import ai.rentafen.app.AppState
import ai.rentafen.app.EsignStage
import ai.rentafen.app.FakeRentafenServer
import ai.rentafen.app.InkPoint
import ai.rentafen.app.RentafenEngine
import ai.rentafen.app.esignLine
import ai.rentafen.app.esignStepIndex
import ai.rentafen.app.inkPixels
import ai.rentafen.app.nameOk
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ThemeMode
import kotlin.math.cos
import kotlin.math.sin

/**
 * With no open flow, the object holds only "open": false.
 */
fun esignJson(st: AppState): JsonObject = buildJsonObject {
    val es = st.esign
    put("open", es != null)
    if (es != null) {
        put("stage", es.stage.key)
        // The stage index picks a step name, and getOrNull yields null for any index outside 0..3.
        put("step", listOf("read", "agree", "sign", "done").getOrNull(esignStepIndex(es.stage)))
        put("pages", es.pages)
        // When begin is null the page count reads as 0.
        put("page_count", es.begin?.pageCount ?: 0)
        put("reached_end", es.reachedEnd)
        put("consent_text", es.begin?.consentText)
        put("consented", es.consented)
        put("name_ok", nameOk(es.name))
        // Ink counts as enough once inkPixels over all strokes reaches 600.
        put("ink_ok", inkPixels(es.strokes) >= 600)
        put("strokes", es.strokes.size)
        put("can_sign", es.canSign)
        put("busy", es.busy)
        put("line", esignLine(es))
        put("result_title", es.resultTitle)
        put("tell_client", es.tell)
        put("reason", es.reason)
        put("status", es.status)
        put("specimen", es.specimen)
    }
}

/** A fake signature: a wavy stroke and a tail. */
fun testSignatureStrokes(): List<List<InkPoint>> {
    // The wave has 81 points running from x 0.08 to 0.68 (0.08 + 80 × 0.0075). Its y swings about
    // 0.55 by up to 0.18, and the slow cosine scales that swing.
    val wave = (0..80).map { i ->
        InkPoint(0.08f + i * 0.0075f, 0.55f + 0.18f * sin(i / 6.0).toFloat() * cos(i / 31.0).toFloat())
    }
    // The tail has 31 points from (0.72, 0.62) to (0.90, 0.50), so it rises to the right after the
    // wave ends.
    val tail = (0..30).map { i -> InkPoint(0.72f + i * 0.006f, 0.62f - i * 0.004f) }
    return listOf(wave, tail)
}

suspend fun esignProof(
    engine: RentafenEngine,
    srv: FakeRentafenServer,
    shot: suspend (String, Long) -> Unit,
    fail: (String) -> Unit,
) {
    // Shoots the current screen in the day and blue-light themes, then returns to night.
    suspend fun themes(name: String) {
        engine.setTheme(ThemeMode.DAY)
        shot("$name-day", 1200)
        engine.setTheme(ThemeMode.BLUE)
        shot("$name-blue-light", 1200)
        engine.setTheme(ThemeMode.NIGHT)
    }

    // The finally block reads these saved values back by index, so this order must match the
    // restores there.
    val keep = listOf(srv.secureState, srv.journeyStage, srv.feeState, srv.agreementState, srv.signingRoute)
    val keyBefore = engine.signingKey
    try {
        // The route, status, events and seal flag are reset so the run starts from an unsigned
        // in-app flow whatever earlier checks left behind.
        srv.signingRoute = "in_app_esign"
        srv.esignStatus = "none"
        srv.esignEvents.clear()
        srv.esignSealUnavailable = false
        // A fresh software key is installed and enrolled before refresh, so the refreshed state
        // reflects that key.
        engine.signingKey = JvmSoftwareSigningKey()
        engine.enrolSigningKey()
        engine.refresh()

        engine.openEsign()
        shot("12m1-esign-read", 1800)
        themes("12m1-esign-read")
        // The flow must open on Read with Continue still locked.
        val opened = engine.state.value.esign
        if (opened?.stage != EsignStage.READ || opened.reachedEnd) {
            fail("the signing flow did not open on Read with Continue locked: $opened")
        }
        // Marking the end of the document unlocks Continue, the step the Read-stage check above
        // expects to be still locked.
        engine.esignReachedEnd()
        shot("12m2-esign-read-end", 1000)
        engine.esignContinueFromRead()
        shot("12m3-esign-agree", 1200)
        themes("12m3-esign-agree")
        if (engine.state.value.esign?.stage != EsignStage.CONSENT) {
            fail("Continue after the last page did not reach Agree: ${engine.state.value.esign}")
        }
        engine.esignConsent(true)
        shot("12m4-esign-agree-ticked", 1000)
        engine.esignContinueFromConsent()
        shot("12m5-esign-sign-empty", 1200)
        themes("12m5-esign-sign-empty")
        engine.esignName("Morgan Tester")
        testSignatureStrokes().forEach(engine::esignStroke)
        shot("12m6-esign-sign-filled", 1200)
        themes("12m6-esign-sign-filled")
        if (engine.state.value.esign?.canSign != true) {
            fail("Sign stayed locked with a name and a signature: ${engine.state.value.esign}")
        }
        engine.esignSign()
        shot("12m7-esign-being-checked", 1400)
        themes("12m7-esign-being-checked")

        // The card may say being checked, never signed.
        val result = engine.state.value.esign
        // A successful sign shows the RESULT stage while the fake server records "signed".
        if (result?.stage != EsignStage.RESULT || srv.esignStatus != "signed") {
            fail("the signature did not reach the being-checked card: $result ${result?.line}")
        }
        // Word boundaries let "unsigned" or "signed-in" pass, while "Signed" alone in the title or
        // tell text fails.
        if (Regex("""\bsigned\b""", RegexOption.IGNORE_CASE).containsMatchIn("${result?.resultTitle} ${result?.tell}")) {
            fail("the result card says signed")
        }

        // Reopening must draw the card from the stored state.
        engine.closeEsign()
        engine.openEsign()
        shot("12m8-esign-reopen", 1200)
        if (engine.state.value.esign?.stage != EsignStage.RESULT) {
            fail("reopen did not draw the card from app_esign_state")
        }
        engine.closeEsign()

        // seal_unavailable must show as the paper card.
        srv.esignStatus = "none"
        srv.esignEvents.clear()
        srv.esignSealUnavailable = true
        engine.openEsign()
        engine.esignReachedEnd(); engine.esignContinueFromRead(); engine.esignConsent(true)
        engine.esignContinueFromConsent(); engine.esignName("Morgan Tester")
        testSignatureStrokes().forEach(engine::esignStroke)
        engine.esignSign()
        shot("12m9-esign-seal-unavailable", 1200)
        themes("12m9-esign-seal-unavailable")
        if (engine.state.value.esign?.reason != "seal_unavailable") {
            fail("seal_unavailable was not drawn as the paper card: ${engine.state.value.esign}")
        }
        engine.closeEsign()
        shot("12m10-esign-closed", 1000)
    } finally {
        // The restore runs even if a step throws, leaving the fake server and engine as the run
        // found them.
        srv.esignSealUnavailable = false
        srv.esignStatus = "none"
        srv.esignEvents.clear()
        srv.secureState = keep[0]
        srv.journeyStage = keep[1]
        srv.feeState = keep[2]
        srv.agreementState = keep[3]
        srv.signingRoute = keep[4]
        engine.signingKey = keyBefore
        engine.refresh()
    }
}
