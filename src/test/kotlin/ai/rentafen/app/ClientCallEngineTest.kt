package ai.rentafen.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The in-app client call (A17) over a scripted tool and the in-memory phone. */
class ClientCallEngineTest {
    private val calls = mutableListOf<String>()
    @Volatile private var pollState = "finding"
    @Volatile private var ringing = false

    private val tool: suspend (String, JsonObject) -> ToolReply = { name, args ->
        calls += name
        val r = when (name) {
            "app_call_start" -> buildJsonObject { put("call_ref", "AB12CD34"); put("login_token", "tok") }
            "app_call_answer" -> buildJsonObject { put("state", "finding"); put("headline", "Finding a broker") }
            "app_call_state" -> {
                if (args["since"] != null) delay(100)
                buildJsonObject { put("state", pollState); put("headline", "On the line"); put("strip_label", "With Sam") }
            }
            "app_call_hang_up" -> buildJsonObject { put("state", "ended"); put("headline", "Call ended.") }
            "app_call_incoming" -> buildJsonObject { put("ringing", ringing); put("call_ref", "CB12CD34"); put("ends_in_s", 1) }
            "app_call_join" -> buildJsonObject { put("login_token", "tok2") }
            else -> buildJsonObject {}
        }
        ToolReply(200, true, r, null)
    }

    private fun <T> withEngine(block: suspend (ClientCallEngine, FakeDeskPhone) -> T): T = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val phone = FakeDeskPhone()
        try {
            block(ClientCallEngine(tool, phone, scope, { System.currentTimeMillis() }, waitMs = 100), phone)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun callNowFindsConnectsAndHangsUpToEnded() = withEngine { cc, phone ->
        // The phone's first Ready (its sign-in) is not a dropped call.
        assertIs<ClientCallState.Finding>(cc.start("T1"))
        delay(300)
        assertIs<ClientCallState.Finding>(cc.state.value)
        assertEquals("tok", phone.lastToken)
        pollState = "connected"
        val inCall = withTimeout(3_000) { cc.state.first { it is ClientCallState.InCall } } as ClientCallState.InCall
        assertEquals("With Sam", inCall.label)
        cc.setMute(true)
        assertTrue((cc.state.value as ClientCallState.InCall).muted)
        cc.hangUp()
        assertEquals("Call ended.", (withTimeout(3_000) { cc.state.first { it is ClientCallState.Ended } } as ClientCallState.Ended).line)
        assertTrue("app_call_hang_up" in calls)
    }

    @Test
    fun ringTimesOutThenDeclineThenAnswer() = withEngine { cc, _ ->
        ringing = true
        assertIs<ClientCallState.Ringing>(cc.checkRing())
        val missed = withTimeout(3_000) { cc.state.first { it !is ClientCallState.Ringing } }
        assertTrue((missed as ClientCallState.Ended).line.startsWith("You missed the call-back"))
        cc.dismiss()
        assertIs<ClientCallState.Ringing>(cc.checkRing())
        cc.declineRing()
        assertEquals(ClientCallState.Idle, cc.state.value)
        assertIs<ClientCallState.Ringing>(cc.checkRing())
        assertIs<ClientCallState.Finding>(cc.answerRing())
        assertTrue("app_call_join" in calls)
    }

    @Test
    fun aLegThatDropsAfterItWasUpSaysSo() = withEngine { cc, phone ->
        cc.start("T1")
        phone.ring()
        delay(200)
        // The engine answered the phone's ringing leg.
        assertIs<PhoneState.InCall>(phone.state.value)
        phone.setState(PhoneState.Ready)
        val failed = withTimeout(3_000) { cc.state.first { it is ClientCallState.Failed } } as ClientCallState.Failed
        assertTrue(failed.message.startsWith("The call dropped"))
    }
}
