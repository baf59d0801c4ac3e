package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.random.Random

/** Builds a JSON array of the given runs. */
fun harnessArray(vararg runs: JsonObject): JsonArray = buildJsonArray { runs.forEach { add(it) } }

/** Seeded random bytes framed as a JPEG: a JFIF header at the start and the EOI marker at
 * the end. */
fun syntheticPassportJpeg(size: Int = 32 * 1024): ByteArray = ByteArray(size).also {
    // A fixed seed makes the bytes identical on every call with the same size.
    Random(20261109).nextBytes(it)
    // Overwrites the first 11 bytes, so a size below 11 throws here.
    byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 0x00, 0x10, 0x4A, 0x46, 0x49, 0x46, 0x00).copyInto(it)
    it[size - 2] = 0xFF.toByte()
    it[size - 1] = 0xD9.toByte()
}

/**
 * The app's headless self-check. It signs a [RentafenEngine] in with a pairing link and walks
 * the tools the screens use, recording a pass/fail per step. The report carries a JSON boolean
 * "ok" (every step passed) and the step list.
 */
object RentafenHarness {

    /** Against a local [FakeRentafenServer]: a trip session with the writes, then a no-trip
     *  session, and a call with an unknown session that must be refused. */
    suspend fun runFake(): JsonObject {
        val srv = FakeRentafenServer()
        try {
            val steps = mutableListOf<JsonObject>()
            srv.setJourneyStage("options")
            walk(srv.base, srv.mint(), srv, revoke = true, steps)
            val noTrip = engine(srv.base)
            try {
                val st = noTrip.engine.redeem(srv.mint(noTrip = true))
                steps += step("no_trip_signed_in", st.phase != Phase.SIGNED_OUT && st.noTrip)
            } finally { noTrip.close() }
            val refused = OkHttpRentafenApi(srv.base).tool("app_session_state", JsonObject(emptyMap()), Session("vapp_s_unknown", "harness"))
            steps += step("unknown_session_refused", refused.unauthorised)
            return report("fake", srv.base, steps)
        } finally {
            srv.close()
        }
    }

    /** Against the API at [apiBase] with a real pairing link. Reads only; the session is signed
     *  out at the end when [revoke] is set. */
    suspend fun runLive(apiBase: String, pairingLink: String, revoke: Boolean): JsonObject {
        val steps = mutableListOf<JsonObject>()
        walk(apiBase, pairingLink, null, revoke = revoke, steps)
        return report("live", apiBase, steps)
    }

    private class Run(val engine: RentafenEngine, val scope: CoroutineScope) {
        fun close() = scope.cancel()
    }

    private fun engine(base: String): Run {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        return Run(RentafenEngine(OkHttpRentafenApi(base), MemorySessionStore(), scope, "desktop", { System.currentTimeMillis() }), scope)
    }

    /** Signs in with [link] and walks the reads (and, against a [fake], a passport upload and a
     *  message to the agent), each as one step. */
    private suspend fun walk(base: String, link: String, fake: FakeRentafenServer?, revoke: Boolean, steps: MutableList<JsonObject>) {
        val run = engine(base)
        val e = run.engine
        try {
            e.redeem(link)
            val st = { e.state.value }
            steps += step("redeem", st().phase != Phase.SIGNED_OUT && st().signInError == null, st().signInError)
            if (st().phase == Phase.SIGNED_OUT) return
            e.refresh()
            steps += step("session_state", st().trips.isNotEmpty() && st().homeTripId != null)
            steps += step("timeline", st().timeline != null)
            // Each stage-bound part is walked only where the trip's stage offers it; against the
            // fake, the trip is moved from its options to a signed agreement on the way.
            fun at(stage: String) = JOURNEY_STAGES.indexOf(stage)
            if ((st().homeJourney?.index ?: -1) in at("searching")..at("signed")) {
                e.loadOptions()
                steps += step("options", st().tripOptions != null)
                if ((st().tripOptions?.options?.size ?: 0) >= 2) {
                    e.openCompare()
                    steps += step("compare", st().compare != null)
                }
            }
            if (fake != null) {
                fake.setJourneyStage("signed"); fake.agreementState = "signed"
                e.refresh()
            }
            e.loadWallet()
            steps += step("wallet", st().wallet != null)
            e.loadProfile()
            steps += step("profile", st().profile != null)
            val trip = st().homeTrip
            if (JOURNEY_STAGES.indexOf(trip?.journeyStage ?: "") >= at("chosen")) {
                e.loadChange()
                steps += step("change", st().tripChange != null)
            }
            if (trip?.journeyStage != null && trip.journeyStage !in setOf("in_flight", "landed")) {
                e.loadCancel()
                steps += step("cancel", st().tripCancel != null)
            }
            if (paymentsShown(st().homeJourney)) {
                e.loadPayments()
                steps += step("payments", st().payments != null)
            }
            if (trip?.agreement?.signed == true) {
                e.loadOperatorPay()
                steps += step("operator_pay", st().opPay != null)
            }
            e.loadFee()
            steps += step("fee", st().fee != null)
            st().homeTrip?.id?.let { id -> steps += step("help", e.help.open(id) is HelpState.Open) }
            if (fake != null) {
                e.uploadPassport(syntheticPassportJpeg(), 0)
                steps += step("passport", fake.passportOnFile)
                e.send("When should I be at the airport?")
                val reply = st().agent.lastOrNull() as? AgentItem.Reply
                steps += step("agent_reply", reply != null && !reply.error && reply.text.isNotBlank())
            }
            if (revoke) {
                e.signOut()
                steps += step("signed_out", st().phase == Phase.SIGNED_OUT)
            }
        } finally {
            run.close()
        }
    }

    private fun step(name: String, ok: Boolean, detail: String? = null) = buildJsonObject {
        put("step", name)
        put("ok", ok)
        if (!ok && detail != null) put("detail", detail)
    }

    private fun report(mode: String, base: String, steps: List<JsonObject>) = buildJsonObject {
        put("ok", steps.isNotEmpty() && steps.all { it["ok"].toString() == "true" })
        put("mode", mode)
        put("api", base)
        put("steps", harnessArray(*steps.toTypedArray()))
    }
}
