/*
 * Runs the harness's fake run inside runBlocking and passes only when the report's "ok" entry
 * prints as true, showing the whole report on failure.
 */
package ai.rentafen.app

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

/** M2 `--harness`: the fake run walks every step and reports "ok": true. */
class RentafenHarnessTest {
    @Test
    fun `M2 the harness walks the fake run and reports ok`() = runBlocking {
        val report = RentafenHarness.runFake()
        assertEquals("true", report["ok"].toString(), report.toString())
    }
}
