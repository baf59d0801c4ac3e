package ai.rentafen.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.serialization.json.JsonObject
import net.seq1.kit.ui.ClientReporter

/** M11: a problem report reaches the API's client-report call and its outcome is recorded. */
class AppCrashReportingTest {
    @Test
    fun reportIsPostedAndRefusalIsAnOutcome() {
        val posted = java.util.concurrent.LinkedBlockingQueue<String>()
        val api = object : RentafenApi {
            override suspend fun tool(name: String, args: JsonObject, session: Session?) = ToolReply(200, true, JsonObject(emptyMap()), null)
            override fun turn(request: JsonObject, session: Session): Flow<SseEvent> = emptyFlow()
            override suspend fun clientReport(json: String): Int? { posted += json; return 204 }
        }
        installAppCrashReporting(api)
        ClientReporter.error("test", IllegalStateException("boom"))
        val json = posted.poll(5, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(json != null && "boom" in json, "report not posted: $json")
        // A missing status is no response: offline, kept for the next try.
        runCatching { clientReportOutcome(0) }.exceptionOrNull().let { assertTrue(it is java.io.IOException) }
        runCatching { clientReportOutcome(500) }.exceptionOrNull().let { assertEquals(IllegalStateException::class, it!!::class) }
    }
}
