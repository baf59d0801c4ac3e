package ai.rentafen.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * A local stand-in for the desk API (/api/v1/desk/…) on 127.0.0.1: one agent, one shift, a queue
 * of cards, the confirm flow, the phone token, the desk/handset line and a scripted inbound call.
 * State changes as the calls say. The clients' surnames, emails and numbers are held but never
 * sent, so a leak check over every response can pass.
 */
class FakeDeskServer(port: Int = 0) : AutoCloseable {
    private val srv = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val lock = Object()
    @Volatile private var closed = false

    val base: String get() = "http://127.0.0.1:${srv.address.port}"

    /** Every request received, as "METHOD path" to its JSON body (empty for a GET). */
    val bodies: MutableList<Pair<String, JsonObject>> = Collections.synchronizedList(ArrayList())

    /** Outcome bodies saved through POST /outcome, in order. */
    val outcomes: MutableList<JsonObject> = Collections.synchronizedList(ArrayList())

    /** The last enquiry recorded for an inbound caller. */
    @Volatile var inboundEnquiry: JsonObject? = null
        private set

    /** How long a placed call lasts before it ends by itself. */
    @Volatile var callMs = 3_000L

    private class Trip(
        val ref: String, val first: String, val surname: String, val email: String, val phone: String,
        val from: String, val to: String, val dates: List<String>, val pax: Int, val card: String,
    )

    private val trips = listOf(
        Trip("RF-2611-A", "Charlotte", "Whitfield", "charlotte@example.com", "+447700900123",
            "London", "Nice", listOf("2026-11-20", "2026-11-23"), 4, "c_1001"),
        Trip("RF-2611-B", "James", "Okafor", "james.o@mail.example", "+447700900456",
            "Manchester", "Geneva", listOf("2026-12-02"), 2, "c_1002"),
        Trip("RF-2611-C", "Priya", "Raman", "priya@mail.example", "+447700900789",
            "Farnborough", "Ibiza", listOf("2027-01-08", "2027-01-15"), 6, "c_1003"),
        Trip("RF-2612-E", "Charlotte", "Whitfield", "charlotte@example.com", "+447700900123",
            "London", "Geneva", listOf("2026-12-12"), 3, "c_1005"),
    )

    /** The trips a "several" inbound caller is offered, as trip_ref to label. */
    val inboundChoices: List<Pair<String, String>> =
        listOf(trips[0], trips[3]).map { it.ref to "${it.from} → ${it.to} · ${it.dates.first()}" }

    // ── state, guarded by lock ──
    private class Sess(val device: String, val role: String)
    private val links = HashMap<String, String>()           // one-time link → role
    private val sessions = HashMap<String, Sess>()          // dsk_s_ token → session
    private val cards = HashMap<String, JsonObject>()
    private val queue = ArrayDeque<String>()
    private var held: String? = null
    private var logged = 0
    private var shiftId = "sh_" + UUID.randomUUID().toString().take(8)
    private var startedAt: String? = null
    private var endedAt: String? = null
    private var breakUntil: String? = null
    private val today = LocalDate.now(ZoneOffset.UTC)
    private val upcoming = linkedMapOf(
        "sh_next1" to today.plusDays(1), "sh_next2" to today.plusDays(3),
    )
    private class Call(val id: String, val start: Long) { var endedAt: String? = null }
    private val calls = HashMap<String, Call>()
    private val undoUntil = HashMap<String, Long>()
    private var seq = 0
    // inbound
    private var inKind: String? = null
    private var inRef: String? = null
    private var inState = "ringing"
    private var inCard: String? = null
    private var findsLeft = 3
    private var enquiryRecorded = false
    // line
    private var version = 1L
    private var paired = false
    private var audio = "desk"
    private var note: String? = null
    private val phones = HashMap<String, JsonObject>()
    private val commands = HashMap<String, MutableList<Pair<Long, String>>>()

    init {
        trips.forEach { cards[it.card] = cardOf(it) }
        cards["c_1004"] = buildJsonObject {
            put("card_id", "c_1004"); put("kind", "operator"); put("operator_name", "Northgate Aviation")
            put("trip_ref", "RF-2611-C"); putJsonArray("route") { add("Farnborough"); add("Ibiza") }
            put("goal_line", "Hold the aircraft for Priya's dates until Friday.")
            putJsonArray("good_handling") { add("Ask for the hold in writing."); add("Confirm the crew rest.") }
            put("opening_line", "Rentafen, Alex speaking, about the Farnborough–Ibiza hold.")
            put("confirm_state", "none")
        }
        queue.addAll(listOf("c_1001", "c_1002", "fill", "c_1003", "c_1004"))
        srv.executor = Executors.newCachedThreadPool { r -> Thread(r, "fake-desk").apply { isDaemon = true } }
        srv.createContext("/api/v1/desk/") { ex ->
            // A fault in the fake answers 500 rather than leaving the client hanging.
            try { handle(ex) } catch (t: Throwable) { runCatching { send(ex, 500, err("fake_fault", t.toString())) } }
        }
        // The scripted inbound caller from outside: ?ring=one|several|none rings, ?state= moves the call
        // (connected, ended, taken_by_colleague), ?clear=1 drops it; every call answers the inbound call as /inbound does.
        srv.createContext("/__fake/inbound") { ex ->
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to it.substringAfter('=') }
            q["ring"]?.let { if (it in setOf("one", "several", "none")) ringInbound(it) else return@createContext send(ex, 400, err("invalid", "ring is one, several or none.")) }
            q["state"]?.let { if (it in setOf("connected", "ended", "taken_by_colleague")) setInbound(it) else return@createContext send(ex, 400, err("invalid", "state is connected, ended or taken_by_colleague.")) }
            if (q["clear"] == "1") setInboundKind(null)
            send(ex, 200, synchronized(lock) { buildJsonObject { put("current", inbound() ?: JsonNull) } })
        }
        // A desk token never opens anything off the desk.
        srv.createContext("/api/v1/admin/") { ex -> send(ex, 403, err("forbidden")) }
        srv.start()
    }

    /** Mints a one-time desk sign-in link ("dsk_l_…"). */
    fun mint(): String = newLink("desk")

    /** A desk session for [device], as the app's own sign-in hands one out (app_desk_session). */
    fun sessionFor(device: String): String = synchronized(lock) { newSession(device, "desk") }

    /** Rings a scripted inbound call: "one" matched trip, "several", or "none". */
    fun ringInbound(kind: String) = synchronized(lock) {
        inKind = kind; inRef = "in_" + (++seq); inState = "ringing"; inCard = null
        findsLeft = 3; enquiryRecorded = false
    }

    /** Moves the inbound call to "connected", "ended" or "taken_by_colleague". */
    fun setInbound(state: String) = synchronized(lock) {
        inState = state
        // A caller matched to one trip opens its card once answered.
        if (state == "connected" && inKind == "one" && inCard == null) inCard = trips[1].card
    }

    /** Sets the inbound scenario; null means no inbound call is live. */
    fun setInboundKind(kind: String?) = synchronized(lock) { inKind = kind }

    override fun close() {
        closed = true
        synchronized(lock) { lock.notifyAll() }
        srv.stop(0)
    }

    // ── routing ──

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api/v1/desk/")
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val post = ex.requestMethod == "POST"
        val body = if (post) runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
            .getOrDefault(JsonObject(emptyMap())) else JsonObject(emptyMap())
        bodies += "${ex.requestMethod} ${ex.requestURI.path}" to body
        if (path == "session/redeem" && post) return redeem(ex, body)
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val s = synchronized(lock) { token?.let { sessions[it] } }
        if (token == null || s == null || s.device != ex.requestHeaders.getFirst("x-rentafen-device")) {
            return send(ex, 401, err("unauthorised", "This desk session has ended."))
        }
        if (path == "line" && !post) return send(ex, 200, lineRead(s, q))
        val (code, out) = synchronized(lock) { route(path, post, body, token, s) }
        send(ex, code, out)
    }

    private fun route(path: String, post: Boolean, b: JsonObject, token: String, s: Sess): Pair<Int, JsonObject> {
        val parts = path.split('/')
        return when {
            path == "session/end" && post -> { sessions.remove(token); 200 to buildJsonObject { put("ended", true) } }
            path == "me" -> 200 to buildJsonObject { put("agent", agent()) }
            path == "state" -> 200 to buildJsonObject {
                put("shift", shiftJson()); put("progress", progress()); put("held_card", held)
            }
            parts[0] == "card" && parts.size == 2 -> cards[parts[1]]?.let { 200 to buildJsonObject { put("card", it) } }
                ?: (404 to err("not_found"))
            path == "shift" && post -> shift(b)
            path == "day" -> 200 to day()
            path == "swap_day" && post -> {
                val id = b.str("shift_id"); val d = b.str("new_date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                if (id == null || d == null || id !in upcoming) 400 to err("invalid", "Pick a shift and a new day.")
                else { upcoming[id] = d; 200 to buildJsonObject { put("swapped", true); put("day", day()) } }
            }
            path == "next" && post -> 200 to next()
            path == "call" && post -> {
                val id = b.str("card_id")
                if (id == null || id !in cards) 404 to err("not_found")
                else Call("call_" + (++seq), System.currentTimeMillis()).let { c ->
                    calls[c.id] = c; 200 to buildJsonObject { put("call", callJson(c)) }
                }
            }
            parts[0] == "call" && parts.size >= 2 -> calls[parts[1]]?.let { c ->
                if (parts.size == 3 && parts[2] == "end" && post) c.endedAt = c.endedAt ?: iso(System.currentTimeMillis())
                200 to buildJsonObject { put("call", callJson(c)) }
            } ?: (404 to err("not_found"))
            path == "outcome" && post -> outcome(b)
            path == "reply" && post -> reply(b)
            path == "inbound" -> 200 to buildJsonObject { put("current", inbound() ?: JsonNull) }
            path.startsWith("inbound/") && post -> inboundAction(parts[1], b)
            path == "confirm" && post -> confirm(b)
            path == "confirm/undo" && post -> undo(b)
            path == "phone/token" && post -> 200 to buildJsonObject { putJsonObject("phone") { put("login_token", phoneToken()) } }
            path == "phone/audio" && post -> {
                val to = b.str("to")
                if (to != "desk" && to != "handset") 400 to err("invalid", "Audio goes to the desk or the handset.")
                else {
                    val moving = phones.values.any { it.str("kind") == "in_call" }
                    audio = to; bump()
                    200 to buildJsonObject { putJsonObject("audio") {
                        put("audio", to); put("moving_call", moving)
                        put("message", if (to == "handset") "Calls ring your phone now." else "Calls ring your headset now.")
                    } }
                }
            }
            path == "line" && post -> {
                b.obj("phone")?.takeIf { b.bool("report") == true }?.let { phones[s.role] = it }
                b.str("command")?.let { v -> commands.getOrPut(other(s.role)) { mutableListOf() }.add((++seq).toLong() to v) }
                bump(); 200 to buildJsonObject { put("line", lineJson(s, 0)) }
            }
            path == "pair" && post -> if (b.str("action") == "unpair") {
                paired = false; audio = "desk"; sessions.values.removeIf { it.role == "handset" }; bump()
                200 to buildJsonObject { putJsonObject("pair") { put("paired", false) } }
            } else 200 to buildJsonObject { putJsonObject("pair") { put("link", newLink("handset")); put("paired", paired) } }
            else -> 404 to err("not_found")
        }
    }

    // ── sign-in ──

    private fun redeem(ex: HttpExchange, b: JsonObject) {
        val link = b.str("link")?.let { Regex("dsk_l_[A-Za-z0-9]+").find(it)?.value }
        val device = b.str("device_id")
        val out = synchronized(lock) {
            val role = link?.let { links.remove(it) }
            if (role == null || device == null) return@synchronized null
            // A new sign-in after an ended shift gets the next shift, not yet started.
            if (endedAt != null) { shiftId = "sh_" + UUID.randomUUID().toString().take(8); startedAt = null; endedAt = null; breakUntil = null }
            if (role == "handset") { paired = true; bump() }
            buildJsonObject { put("token", newSession(device, role)); put("agent", agent()) }
        }
        if (out == null) send(ex, 401, err("link_refused", "That sign-in link has been used or has expired."))
        else send(ex, 200, out)
    }

    private fun newLink(role: String): String =
        ("dsk_l_" + UUID.randomUUID().toString().replace("-", "")).also { synchronized(lock) { links[it] = role } }

    private fun newSession(device: String, role: String): String =
        ("dsk_s_" + UUID.randomUUID().toString().replace("-", "")).also { sessions[it] = Sess(device, role) }

    private fun agent() = buildJsonObject { put("display_name", "Sam"); put("is_canary", false) }

    // ── shift, day, queue ──

    private fun shiftJson(): JsonObject = buildJsonObject {
        put("shift_id", shiftId)
        put("starts_at", "${today}T08:00:00Z"); put("ends_at", "${today}T20:00:00Z")
        put("started_at", startedAt); put("ended_at", endedAt)
        put("mode", if (breakUntil != null) "break" else "work"); put("break_until", breakUntil)
    }

    private fun progress() = buildJsonObject { put("line", "$logged logged today · ${queue.count { it != "fill" }} to call") }

    private fun shift(b: JsonObject): Pair<Int, JsonObject> {
        val now = System.currentTimeMillis()
        when (b.str("action")) {
            "start" -> if (endedAt == null) startedAt = startedAt ?: iso(now) else return 409 to err("shift_ended")
            "break" -> if (startedAt != null && endedAt == null)
                breakUntil = iso(now + (b.int_("minutes") ?: 10) * 60_000L) else return 409 to err("no_live_shift")
            "end" -> if (startedAt != null) { endedAt = endedAt ?: iso(now); breakUntil = null; held = null }
                else return 409 to err("no_live_shift")
            else -> return 400 to err("invalid", "The action is start, break or end.")
        }
        return 200 to buildJsonObject { put("shift", shiftJson()) }
    }

    private fun day() = buildJsonObject {
        put("shape", "Today 08:00–20:00: calls, two breaks, one fill slot.")
        putJsonArray("appointments") {
            add(buildJsonObject { put("at", "${today}T10:30:00Z"); put("label", "Call back James") })
            add(buildJsonObject { put("at", "${today}T15:00:00Z"); put("label", "Team huddle") })
        }
        putJsonArray("breaks") {
            add(buildJsonObject { put("hours", 0.5); put("paid_hours", 0.5) })
            add(buildJsonObject { put("hours", 1.0); put("paid_hours", 0.0) })
        }
        putJsonArray("upcoming") {
            upcoming.forEach { (id, d) -> add(buildJsonObject {
                put("shift_id", id); put("starts_at", "${d}T08:00:00Z"); put("ends_at", "${d}T20:00:00Z")
            }) }
        }
    }

    private fun next(): JsonObject {
        val serve = when {
            startedAt == null -> "not_started"
            endedAt != null -> "shift_ended"
            else -> null
        }
        if (serve != null) return buildJsonObject { put("serve", serve); put("shift", shiftJson()); put("progress", progress()) }
        // Next from a break is the way back to work; a card left open goes back to the queue.
        breakUntil = null
        held?.let { queue.addLast(it) }; held = null
        val item = queue.removeFirstOrNull()
        return buildJsonObject {
            put("shift", shiftJson()); put("progress", progress())
            when (item) {
                null -> { put("serve", "queue_empty"); put("message", "Nobody to call right now. Press Next in a few minutes.") }
                "fill" -> { put("serve", "fill"); putJsonObject("fill") {
                    put("title", "Tidy yesterday's notes"); put("detail", "Read your notes from yesterday and fix anything unclear.")
                    put("cap_minutes", 10)
                } }
                else -> { held = item; put("serve", "card"); put("card", cards.getValue(item)) }
            }
        }
    }

    private fun outcome(b: JsonObject): Pair<Int, JsonObject> {
        val id = b.str("card_id"); val o = b.str("outcome")
        if (id == null || id !in cards) return 404 to err("not_found")
        if (o == null || o !in DESK_OUTCOME_LABELS) return 400 to err("invalid", "Pick an outcome first.")
        if (o == "call_back" && b.str("call_back_at") == null) return 400 to err("invalid", "Pick a time to call back.")
        outcomes += b; logged++
        if (held == id) held = null
        return 200 to buildJsonObject { putJsonObject("outcome") { put("saved", true); put("progress", progress()) } }
    }

    private fun reply(b: JsonObject): Pair<Int, JsonObject> {
        val id = b.str("card_id"); val text = b.str("text")
        val c = id?.let { cards[it] } ?: return 404 to err("not_found")
        val th = c.obj("app_thread") ?: return 409 to err("no_thread", "This client has no app thread.")
        if (text == null) return 400 to err("invalid", "Write a reply first.")
        val line = buildJsonObject { put("from", "team"); put("name", "Sam"); put("text", text.take(DESK_REPLY_MAX)) }
        val thread = JsonObject(th + ("lines" to JsonArray(th.arr("lines") + line)))
        cards[id] = JsonObject(c + ("app_thread" to thread))
        return 200 to buildJsonObject { putJsonObject("reply") { put("label", "Sam at Rentafen") }; put("app_thread", thread) }
    }

    private fun callJson(c: Call) = buildJsonObject {
        val t = System.currentTimeMillis() - c.start
        put("call_id", c.id)
        put("state", when { c.endedAt != null || t >= callMs -> "completed"; t < 1_000 -> "dialling_agent"; else -> "bridged" })
        if (c.endedAt == null && t >= callMs) c.endedAt = iso(c.start + callMs)
        c.endedAt?.let { put("ended_at", it); put("outcome", "answered") }
    }

    // ── confirm ──

    private fun confirm(b: JsonObject): Pair<Int, JsonObject> {
        val id = b.str("card_id"); val c = id?.let { cards[it] } ?: return 404 to err("not_found")
        val opt = c.arr("options").mapNotNull { it as? JsonObject }.firstOrNull { it.str("letter") == b.str("option") }
            ?: return 400 to err("invalid", "That option is not on this card.")
        val free = c.str("confirm_state") == "available"
        if (b.bool("commit") != true) return 200 to buildJsonObject { putJsonObject("sheet") {
            opt.forEach { (k, v) -> if (k != "letter") put(k, v) }
            put("option_letter", opt.str("letter"))
            c["route"]?.let { put("route", it) }; c["dates"]?.let { put("dates", it) }; c["pax"]?.let { put("pax", it) }
            put("talking_point", "Everything in one price: aircraft, crew, fuel and fees.")
            put("why_upfront", "The operator holds the aircraft only once it is confirmed.")
            put("fee_pushback", "Our fee is in the total; nothing is added later.")
            put("beyond_screen", "Anything not on this screen goes to the team.")
            put("undo_minutes", 10)
            if (!free) put("refusal", "This option is already confirmed.")
        } }
        if (!free) return 409 to err("not_available", "This option is already confirmed.")
        val receipt = buildJsonObject {
            put("state", "pending"); put("option_letter", opt.str("letter")); put("undo_seconds_left", 600)
        }
        cards[id] = JsonObject(c + mapOf("confirm_state" to JsonPrimitive("pending"), "confirm" to receipt))
        undoUntil[id] = System.currentTimeMillis() + 600_000L
        return 200 to buildJsonObject { put("confirm", receipt) }
    }

    private fun undo(b: JsonObject): Pair<Int, JsonObject> {
        val id = b.str("card_id"); val c = id?.let { cards[it] } ?: return 404 to err("not_found")
        val next = when {
            c.str("confirm_state") != "pending" -> return 409 to err("nothing_to_undo", "There is nothing to undo on this card.")
            System.currentTimeMillis() < (undoUntil[id] ?: 0L) -> "cancelled"
            // Undone after the window closed: the client changed their mind and the team takes over.
            else -> "withdrawn"
        }
        cards[id] = JsonObject(c + mapOf("confirm_state" to JsonPrimitive(if (next == "cancelled") "available" else "refused"),
            "confirm" to JsonNull))
        return 200 to buildJsonObject { putJsonObject("confirm") { put("state", next) } }
    }

    // ── inbound ──

    private fun inbound(): JsonObject? {
        val kind = inKind ?: return null
        return buildJsonObject {
            put("call_ref", inRef); put("state", inState); put("matched", kind)
            put("finds_left", findsLeft); put("enquiry_recorded", enquiryRecorded)
            put("opening_line", "Rentafen, Alex speaking. How can I help?"); put("trip_persona", "Alex")
            inCard?.let { put("card_id", it) }
            putJsonArray("choices") {
                if (kind == "several" && inState != "taken_by_colleague" && inCard == null)
                    inboundChoices.forEach { (ref, label) -> add(buildJsonObject { put("label", label); put("trip_ref", ref) }) }
            }
        }
    }

    private fun inboundAction(action: String, b: JsonObject): Pair<Int, JsonObject> {
        if (inKind == null) return 404 to err("no_inbound", "There is no inbound call.")
        when (action) {
            "pick" -> {
                val ref = b.str("trip_ref")
                if (inKind != "several" || inboundChoices.none { it.first == ref }) return 400 to err("invalid", "That trip is not one of the choices.")
                inCard = trips.first { it.ref == ref }.card
            }
            "find" -> {
                val f = b.str("first_name"); val from = b.str("from"); val to = b.str("to")
                if (f == null || from == null || to == null) return 400 to err("invalid", "First name, from and to are needed.")
                if (findsLeft <= 0) return 409 to err("no_finds_left", "No more searches on this call; record an enquiry.")
                findsLeft--
                val hit = trips.firstOrNull { it.first.equals(f, true) && it.from.equals(from, true) && it.to.equals(to, true) }
                hit?.let { inCard = it.card }
                return 200 to buildJsonObject { put("found", hit != null); put("inbound", inbound() ?: JsonNull) }
            }
            "enquiry" -> {
                if (enquiryRecorded) return 409 to err("already_recorded", "This call already has an enquiry.")
                if (b.str("first_name") == null || b.str("from") == null || b.str("to") == null)
                    return 400 to err("invalid", "First name, from and to are needed.")
                inboundEnquiry = b; enquiryRecorded = true
                return 200 to buildJsonObject { put("recorded", true); put("inbound", inbound() ?: JsonNull) }
            }
            else -> return 404 to err("not_found")
        }
        return 200 to buildJsonObject { put("inbound", inbound() ?: JsonNull) }
    }

    // ── line ──

    private fun other(role: String) = if (role == "handset") "desk" else "handset"

    private fun bump() { version++; lock.notifyAll() }

    /** The line for [s]; with `since` equal to the version it waits for a change up to wait_ms. */
    private fun lineRead(s: Sess, q: Map<String, String>): JsonObject = synchronized(lock) {
        val after = q["after"]?.toLongOrNull() ?: 0L
        val since = q["since"]?.toLongOrNull()
        val until = System.currentTimeMillis() + (q["wait_ms"]?.toLongOrNull() ?: 0L).coerceAtMost(25_000L)
        while (!closed && since != null && since >= version &&
            commands[s.role].orEmpty().none { it.first > after } && System.currentTimeMillis() < until
        ) lock.wait((until - System.currentTimeMillis()).coerceAtLeast(1L))
        buildJsonObject { put("line", lineJson(s, after)) }
    }

    private fun lineJson(s: Sess, after: Long) = buildJsonObject {
        put("version", version); put("me", s.role); put("audio", audio); put("paired", paired); put("note", note)
        put("moving", false)
        listOf("desk", "handset").forEach { side -> phones[side]?.let { p -> putJsonObject(side) { put("phone", p) } } }
        putJsonArray("commands") {
            commands[s.role].orEmpty().filter { it.first > after }
                .forEach { (id, v) -> add(buildJsonObject { put("id", id); put("verb", v) }) }
        }
    }

    // ── fixtures and helpers ──

    private fun cardOf(t: Trip): JsonObject = buildJsonObject {
        put("card_id", t.card); put("kind", "client"); put("client_first_name", t.first)
        put("client_profile", "returning_family"); put("intent_score", 72); put("client_local_time", "14:05"); put("attempt", 1)
        put("trip_ref", t.ref)
        putJsonArray("route") { add(t.from); add(t.to) }
        putJsonArray("dates") { t.dates.forEach { add(it) } }
        put("pax", t.pax); put("category", "Light jet")
        putJsonArray("options") {
            listOf(Triple("A", "Citation CJ3", 18_400), Triple("B", "Phenom 300", 21_900)).forEach { (l, a, p) ->
                add(buildJsonObject {
                    put("letter", l); put("aircraft_type", a); put("category", "Light jet"); put("currency", "GBP")
                    put("all_in_price", p)
                    put("total_line", "Total GBP ${"%,d".format(Locale.UK, p)}: flight GBP ${"%,d".format(Locale.UK, p - 1_200)} + our fee GBP 1,200")
                })
            }
        }
        put("last_client_message", "Can we bring the dog?")
        put("goal_line", "Find out if ${t.first} wants option A held for the ${t.dates.first()} date.")
        putJsonArray("good_handling") { add("Say the all-in price once, clearly."); add("Offer a call back if they need to check.") }
        putJsonObject("persona") { put("name", "Alex") }
        put("tone_card", "Warm, brief, no pressure.")
        put("opening_line", "Rentafen, Alex speaking. Is that ${t.first}?")
        // The first card has no app thread, so the board keeps its slots from the ready board to
        // that card (the wide desk proof checks it); the later cards carry one.
        if (t !== trips.first()) putJsonObject("app_thread") {
            putJsonObject("question") { put("summary", "whether the dog can fly in the cabin") }
            put("signed_as", "Sam at Rentafen")
            putJsonArray("lines") {
                add(buildJsonObject { put("from", "client"); put("text", "Can we bring the dog?") })
                add(buildJsonObject { put("from", "team"); put("name", "Rentafen team"); put("text", "We're checking with the operator.") })
            }
            put("can_reply", true); put("reply_hint", "Reply in ${t.first}'s app thread"); put("reply_label", "Send in the app")
        }
        put("confirm_state", "available")
    }

    /** A fresh JWT-shaped phone login token, valid for an hour. */
    private fun phoneToken(): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val head = enc.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        val exp = System.currentTimeMillis() / 1000 + 3_600
        val body = enc.encodeToString("""{"sub":"fake-desk","exp":$exp,"n":${++seq}}""".toByteArray())
        return "$head.$body.fake"
    }

    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()

    private fun err(code: String, message: String? = null) = buildJsonObject {
        put("error", code); message?.let { put("message", it) }
    }

    private fun send(ex: HttpExchange, code: Int, o: JsonObject) {
        val bytes = o.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
