/*
 * Installs crash reporting against the fake server and checks one error report arrives. It also
 * checks how clientReportOutcome maps a status code.
 */
package ai.rentafen.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import net.seq1.kit.ui.ClientReporter

/** M11: a problem report reaches the fake API's client-report endpoint, and a refusal is an outcome. */
class AppCrashReportingTest {
    @Test
    fun reportIsPostedAndRefusalIsAnOutcome() {
        FakeRentafenServer().use { srv ->
            installAppCrashReporting(OkHttpRentafenApi(srv.base))
            ClientReporter.error("test", IllegalStateException("boom"))
            // The report is sent in the background, so the test polls every 50 ms for up to 5
            // seconds.
            val deadline = System.currentTimeMillis() + 5_000
            while (srv.clientReports.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            val report = srv.clientReports.firstOrNull()
            assertTrue(report != null && "boom" in report.str("message").orEmpty() && report.str("kind") == "error", "report not received: $report")
        }
        // A missing status is no response: offline, kept for the next try.
        runCatching { clientReportOutcome(0) }.exceptionOrNull().let { assertTrue(it is java.io.IOException) }
        // Status 500 must raise exactly IllegalStateException, not a subclass and not IOException.
        runCatching { clientReportOutcome(500) }.exceptionOrNull().let { assertEquals(IllegalStateException::class, it!!::class) }
    }
}
