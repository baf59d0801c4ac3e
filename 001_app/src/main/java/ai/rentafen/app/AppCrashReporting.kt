package ai.rentafen.app

import java.io.IOException
import kotlinx.serialization.json.Json
import net.seq1.kit.core.ClientReport
import net.seq1.kit.ui.ClientReporter

/** The Json for outbound reports; default values are encoded too. */
private val reportJson = Json { encodeDefaults = true }

/**
 * Turns the status of a sent report into an outcome: 0 (offline) throws an
 * [IOException]; any other non-2xx status throws an [IllegalStateException].
 */
fun clientReportOutcome(status: Int) {
    // Throwing is how the sink reports its outcome: an IOException for no response (0), and an
    // IllegalStateException for anything outside 200..299, so 204 passes while 302 throws.
    if (status == 0) throw IOException("offline: report kept for the next try")
    if (status !in 200..299) throw IllegalStateException("app-client-report refused: HTTP $status")
}

/**
 * Installs the [ClientReporter] sink that sends each report through the
 * app's [RentafenApi] to the `app-client-report` endpoint, and routes every
 * [AppProblems] report to the reporter.
 */
fun installAppCrashReporting(api: RentafenApi) {
    ClientReporter.install { report ->
        val status = api.clientReport(reportJson.encodeToString(ClientReport.serializer(), report))
        clientReportOutcome(status ?: 0)
    }
    // Boundary catches go to the reporter's platform channel; other
    // failures are reported as errors.
    AppProblems.sink = { kind, where, e ->
        if (kind == "boundary") {
            // Connectivity failures are not reported as boundary problems.
            if (!ClientReporter.isConnectivity(e))
                // Only the message is cut to 500 characters; the stack trace goes in full.
                ClientReporter.platform("boundary", "$where: ${e.message ?: e::class.simpleName}".take(500), e.stackTraceToString(), where)
        } else {
            // Error reports go through even for connectivity failures.
            ClientReporter.error(where, e)
        }
    }
}
