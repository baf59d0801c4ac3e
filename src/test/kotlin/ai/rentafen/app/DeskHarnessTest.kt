/*
 * Runs the whole desk harness against a fake desk server and fake phone, closing the server even
 * on failure. It then checks that every step of the report, and of its inbound sub-report, is ok.
 */
package ai.rentafen.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** M5 `--desk-harness`: DeskHarness.run against FakeDeskServer + FakeDeskPhone, the inbound script included. */
class DeskHarnessTest {
    @Test
    fun `M5 the fake desk harness reports ok with its inbound script`() = runBlocking {
        // As MainKt's runDeskHarness fake branch.
        val srv = FakeDeskServer()
        val report = try {
            // The whole run is capped at 90 s.
            withTimeout(90_000) {
                DeskHarness.run(apiBase = srv.base, deskLink = srv.mint(),
                    forbiddenLeaks = listOf("charlotte@example.com", "+447700900123", "Whitfield"), phone = FakeDeskPhone(), server = srv)
            }
        } finally { srv.close() }
        // A step fails unless its ok field is JSON true, so a missing ok also counts as a failure.
        val failed = { o: JsonObject -> o.arr("steps").map { it.jsonObject }.filter { it["ok"].toString() != "true" } }
        assertEquals(emptyList(), failed(report))
        val inbound = report.obj("inbound")!!
        assertEquals(emptyList(), failed(inbound))
        // The inbound script has to have run more than 5 steps.
        assertTrue(inbound.arr("steps").size > 5)
        // The report's own overall ok must be true as well.
        assertEquals("true", report["ok"].toString())
    }
}
