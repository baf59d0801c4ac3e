/*
 * Checks FakeRentafenServer through the real OkHttpRentafenApi. A session the server never issued
 * is refused. A minted handoff link redeems once, for a session that reads trips. A loaded
 * snapshot answers its recorded reads and refuses writes.
 */
package ai.rentafen.app

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** M1 `--fake-server`, the fake backend: an unknown session is refused, a minted link redeems once, a snapshot replays. */
class FakeRentafenServerTest {
    @Test
    fun `M1 an unknown session is refused, a minted link redeems once`() = runBlocking {
        FakeRentafenServer().use { srv ->
            val api = OkHttpRentafenApi(srv.base)
            assertTrue(api.tool("app_session_state", JsonObject(emptyMap()), Session("nope", "dev")).unauthorised)
            // mint returns a link; only the text after t= is the token the redeem tool takes.
            val token = srv.mint().substringAfter("t=")
            val args = buildJsonObject { put("token", token); put("device", "dev"); put("platform", "desktop") }
            val r = api.tool("app_redeem_handoff_link", args, null)
            assertTrue(r.ok)
            val s = Session(r.result.str("session_token")!!, "dev")
            assertTrue(api.tool("app_session_state", JsonObject(emptyMap()), s).result.arr("trips").isNotEmpty())
            // Redeeming the same token a second time is not ok.
            assertTrue(!api.tool("app_redeem_handoff_link", args, null).ok)
        }
    }

    @Test
    fun `M1 a snapshot replays its reads and refuses writes`() = runBlocking {
        FakeRentafenServer().use { srv ->
            val status = srv.loadSnapshot("""{"tools":{"app_session_state":{"ok":true,"result":{"trips":[{"trip_id":"snap-1"}]}}}}""")
            assertTrue(status.startsWith("snapshot trip=snap-1"))
            val api = OkHttpRentafenApi(srv.base)
            val token = srv.mint().substringAfter("t=")
            val r = api.tool("app_redeem_handoff_link", buildJsonObject { put("token", token); put("device", "dev") }, null)
            val s = Session(r.result.str("session_token")!!, "dev")
            assertEquals("snap-1", (api.tool("app_session_state", JsonObject(emptyMap()), s).result.arr("trips")[0] as JsonObject).str("trip_id"))
            // A write tool run against a snapshot fails with an error starting read_only.
            assertTrue(api.tool("app_cancel_request", JsonObject(emptyMap()), s).error().startsWith("read_only"))
        }
    }
}
