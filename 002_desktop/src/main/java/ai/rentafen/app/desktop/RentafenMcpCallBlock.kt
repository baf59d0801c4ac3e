/*
 * Runs one named tool call against the app engine held by a RentafenMcp receiver and answers with
 * a JSON object built from the engine's state after the call. invoke switches on the tool name and
 * reads arguments through the stringArg, flagArg, intArg and stringOr helpers. It drives the
 * engine, then reads engine.state.value again and serialises it through the putState, putForm and
 * addReplyBlocks builders. The companion describes the same tools as input schemas in TOOLS, and
 * NAMES is derived from that list, so a new branch in invoke needs a matching entry there. Unknown
 * tools, actions, steps or fields throw instead of returning an error object.
 */
package ai.rentafen.app.desktop

import ai.rentafen.app.AgentItem
import ai.rentafen.app.ClientCallState
import ai.rentafen.app.DisruptionNotice
import ai.rentafen.app.FlightBrief
import ai.rentafen.app.ReplyBlock
import ai.rentafen.app.Run
import ai.rentafen.app.Timeline
import ai.rentafen.app.TravellerFormState
import ai.rentafen.app.documentActionFor
import ai.rentafen.app.parseReply
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.add
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// The body of one tool call (the tool switch), with the helpers that build its JSON replies
// and read its arguments.
internal class RentafenMcpCallBlock(
    val name: String,
    val receiver: RentafenMcp,
    val args: JsonObject,
) {
    /**
     * A getter rather than a stored value, so every use reads receiver.engine afresh.
     */
    private val engine get() = receiver.engine

    /**
     * Each branch first acts on the engine and only then reads engine.state.value, so the reply
     * shows the state after the action.
     */
    suspend fun invoke(): JsonObject {
        val a = args
        return when (name) {
            "open_pair_link" -> buildJsonObject {
                // The tool name itself is passed on as the cmd argument.
                put("result", openPairLink(name, a.stringArg("link")))
                putState()
            }
            "get_state" -> {
                // Both calls finish before putState takes its snapshot, so the reply is read after
                // them.
                engine.refresh(); engine.loadTimeline()
                buildJsonObject { putState() }
            }
            "format_reply" -> buildJsonObject {
                // Only parses the given text and never touches the engine; streaming is false when
                // absent.
                putJsonArray("blocks") { addReplyBlocks(a.flagArg("streaming"), a) }
            }
            "send_message" -> {
                val st = engine.send(a.stringArg("text"))
                // The reply counts only when the last agent item is a Reply; otherwise reply is
                // null and blocks and cards come back as empty arrays.
                val reply = st.agent.lastOrNull() as? AgentItem.Reply
                buildJsonObject {
                    put("reply", reply?.text)
                    // The reply text is wrapped in an object under "text" because addReplyBlocks
                    // reads its input through stringArg("text"), and it is always parsed as not
                    // streaming.
                    putJsonArray("blocks") { reply?.let { addReplyBlocks(false, buildJsonObject { put("text", it.text) }) } }
                    putJsonArray("cards") { reply?.cards?.forEach { add(it.kind) } }
                    put("error", st.lastError)
                }
            }
            "set_traveller_field" -> {
                // The value is read before the form is opened, so a missing value throws before
                // the engine changes.
                val v = a.stringArg("value")
                // The form is opened only when none is open, at index 0 if index is absent; with a
                // form already open, index is ignored.
                if (engine.state.value.travellerForm == null) engine.openTravellerForm(a.intArg("index"))
                // applyTravellerField runs inside the edit, so an unknown field throws from there.
                engine.editTravellerForm { a.applyTravellerField(v, it) }
                if (a.flagArg("save")) engine.saveTravellerForm()
                buildJsonObject { putForm() }
            }
            "upload_passport" -> {
                // photoBytes is evaluated before uploadPassport runs, so a missing image_path or
                // an unreadable file fails before any upload.
                val st = engine.uploadPassport(a.photoBytes(), a.intArg("index"))
                buildJsonObject { put("notice", st.walletNotice); putForm() }
            }
            "client_call" -> {
                val action = a.stringOr("action", "state")
                // Looks up the last Reply in the thread and the last card of that kind on it. It
                // is called only for call_now and book, which throw when no such card exists.
                val card = { kind: String ->
                    engine.state.value.agent.filterIsInstance<AgentItem.Reply>().lastOrNull()
                        ?.cards?.lastOrNull { it.kind == kind }?.data
                        ?: throw IllegalArgumentException("no call offer card in the thread")
                }
                when (action) {
                    "call_now", "book" -> engine.callCardTap(action, card("call_offer"))
                    "hang_up" -> engine.clientCall.hangUp()
                    "mute", "unmute" -> engine.clientCall.setMute(action == "mute")
                    "dismiss" -> engine.clientCall.dismiss()
                    "state" -> Unit
                    else -> throw IllegalArgumentException("unknown action $action")
                }
                // Settled: off the call strip (ended, failed, choose or idle).
                val settled = if (a.flagArg("wait") || action == "hang_up") withTimeoutOrNull(30_000) {
                    // hang_up always waits, and other actions wait only with wait=true; after 30
                    // seconds withTimeoutOrNull gives null and the current state is reported
                    // instead.
                    coroutineScope { RentafenMcpFirstState(receiver)(this) }
                } else null
                val s: ClientCallState = settled ?: engine.clientCall.state.value
                buildJsonObject {
                    // Every state reports its name and on_strip; only the four cases below add a
                    // line, plus slots as a count for Choose and muted for InCall.
                    put("state", s.name); put("on_strip", s.onStrip)
                    when (s) {
                        is ClientCallState.Ended -> put("line", s.line)
                        is ClientCallState.Failed -> put("line", s.message)
                        is ClientCallState.Choose -> { put("line", s.headline); put("slots", s.slots.size) }
                        is ClientCallState.InCall -> { put("line", s.label); put("muted", s.muted) }
                        else -> Unit
                    }
                }
            }
            "document" -> {
                val action = a.stringArg("action")
                // The outcome is captured before the action so the wait is given the one that
                // existed before it.
                val before = engine.state.value.document?.lastOutcome
                when (action) {
                    "open" -> engine.openDocument(a.stringOr("kind", "agreement"))
                    "close" -> engine.closeDocument()
                    "share", "save", "print" -> {
                        documentActionFor(engine, receiver.pdf, action)
                        // The wait's result is discarded; after 20 seconds the reply reads
                        // whatever outcome the document holds by then, possibly still the old one.
                        withTimeoutOrNull(20_000) { coroutineScope { RentafenMcpWaitOutcome(receiver, before)(this) } }
                    }
                    else -> throw IllegalArgumentException("unknown action $action")
                }
                val d = engine.state.value.document
                buildJsonObject {
                    put("open", d != null)
                    if (d != null) {
                        // Title, stage, pages, line and reason appear only while a document is
                        // open; otherwise the reply is just open=false.
                        put("title", d.title); put("stage", d.stage.name.lowercase()); put("pages", d.pages)
                        put("line", d.line); put("reason", d.reason)
                        d.lastOutcome?.let { o -> putJsonObject("outcome") { put("ok", o.ok); put("code", o.code); put("line", o.line) } }
                    }
                }
            }
            "esign" -> {
                // step defaults to "state", which only reports. For consent, ticked defaults to
                // true when absent; when present it goes through flagArg, so a value it cannot
                // read counts as false. draw feeds each fixed test stroke to esignStroke in turn.
                when (val step = a.stringOr("step", "state")) {
                    "state" -> Unit
                    // This host's key lives in memory, so it is enrolled afresh before signing (as esignProof does).
                    "open" -> { engine.enrolSigningKey(); engine.openEsign() }
                    "read_end" -> engine.esignReachedEnd()
                    "continue" -> engine.esignContinueFromRead()
                    "consent" -> engine.esignConsent(a["ticked"]?.let { a.flagArg("ticked") } ?: true)
                    "agree" -> engine.esignContinueFromConsent()
                    "name" -> engine.esignName(a.stringArg("name"))
                    "draw" -> testSignatureStrokes().forEach(engine::esignStroke)
                    "clear" -> engine.esignClearInk()
                    "sign" -> engine.esignSign()
                    "close" -> engine.closeEsign()
                    else -> throw IllegalArgumentException("unknown step $step")
                }
                // Built from the state after the step, so the reply shows its effect.
                esignJson(engine.state.value)
            }
            else -> throw NoSuchElementException("unknown tool: $name")
        }
    }

    /**
     * Enum names are lowercased and nullable fields are written as JSON null. The whole timeline
     * object is left out when there is no timeline.
     */
    private fun JsonObjectBuilder.putState() {
        val st = engine.state.value
        put("phase", st.phase.name.lowercase())
        put("sign_in_error", st.signInError)
        put("home_trip_id", st.homeTrip?.id)
        putJsonArray("trips") { st.trips.forEach { t -> add(buildJsonObject {
            put("id", t.id); put("origin", t.origin); put("destination", t.destination)
            put("departure_date", t.departureDate); put("status", t.status)
        }) } }
        put("tab", st.tab.name.lowercase())
        put("conversation_id", st.conversationId)
        st.timeline?.let { tl ->
            putJsonObject("timeline") {
                put("current", tl.current?.key)
                put("departure", tl.departure)
                putJsonArray("steps") { addSteps(tl) }
                tl.brief?.let { b -> putJsonObject("flight_brief") { putFlightBrief(b) } }
                tl.disruption?.let { d -> putJsonObject("disruption") { putDisruption(d) } }
            }
        }
    }

    private fun JsonObjectBuilder.putForm() {
        // With no open form the reply still carries "form": null; the cast picks the String?
        // overload of put.
        val f = engine.state.value.travellerForm ?: run { put("form", null as String?); return }
        putJsonObject("form") {
            put("index", f.index); put("full_name", f.name); put("date_of_birth", f.dob)
            put("nationality", f.nationality); put("passport_number", f.number); put("passport_expiry", f.expiry)
            put("weight_kg", f.weight); put("bags", f.bags); put("notice", f.notice)
            putJsonArray("problems") { f.problems.forEach { add(it) } }
        }
    }

    /**
     * Missing or non-integer values become 0, so index defaults to the first traveller.
     */
    private fun JsonObject.intArg(k: String) = this[k]?.jsonPrimitive?.intOrNull ?: 0

    /**
     * Each run becomes an object with its kind in lower case and its text.
     */
    private fun runsToJson(rs: List<Run>): JsonArray = buildJsonArray {
        for (r in rs) add(buildJsonObject {
            put("kind", r.kind.name.lowercase()); put("text", r.text)
        })
    }

    /**
     * Paragraph lines and bullet items are each an array of runs, so a paragraph of two lines
     * gives "lines": [[runs], [runs]]. The text must be present or stringArg throws.
     */
    private fun JsonArrayBuilder.addReplyBlocks(streaming: Boolean, a: JsonObject) =
        parseReply(a.stringArg("text"), streaming).forEach { b ->
            add(
                when (b) {
                    is ReplyBlock.Paragraph -> buildJsonObject {
                        put("kind", "paragraph")
                        putJsonArray("lines") { b.lines.forEach { add(runsToJson(it)) } }
                    }
                    is ReplyBlock.Bullets -> buildJsonObject {
                        put("kind", "bullets")
                        putJsonArray("items") { b.items.forEach { add(runsToJson(it)) } }
                    }
                }
            )
        }

    private fun JsonArrayBuilder.addSteps(tl: Timeline) = tl.steps.forEach { s ->
        add(buildJsonObject {
            // Keeps the timeline's step order.
            put("key", s.key); put("label", s.label); put("state", s.state); put("detail", s.detail)
        })
    }

    /**
     * Each brief line is a pair, split into label and text.
     */
    private fun JsonArrayBuilder.addFlightLines(b: FlightBrief) = b.lines.forEach { (l, t) ->
        add(buildJsonObject { put("label", l); put("text", t) })
    }

    private fun JsonObjectBuilder.putFlightBrief(b: FlightBrief) {
        put("title", b.title)
        putJsonArray("lines") { addFlightLines(b) }
        put("aircraft_now", b.aircraftNow)
        put("handling", b.handlingText)
        put("bring", b.bring)
    }

    private fun JsonObjectBuilder.putDisruption(d: DisruptionNotice) {
        put("title", d.title)
        put("text", d.text)
    }

    /**
     * contentOrNull gives null for a JSON null, so an explicit null counts as missing; a number is
     * accepted as its text.
     */
    private fun JsonObject.stringArg(k: String): String =
        this[k]?.jsonPrimitive?.contentOrNull ?: throw IllegalArgumentException("$k is required")

    /**
     * A boolean, or a string that parses as one, is read directly. Any other content goes through
     * toBoolean, which ignores case, so "TRUE" is true while "yes" or 1 is false; absent is false.
     */
    private fun JsonObject.flagArg(k: String) =
        this[k]?.jsonPrimitive?.let { it.booleanOrNull ?: it.content.toBoolean() } ?: false

    /**
     * Falls back to cur, and a null cur gives "" rather than null.
     */
    private fun JsonObject.stringOr(k: String, cur: String?) =
        this[k]?.jsonPrimitive?.contentOrNull ?: cur.orEmpty()

    /**
     * Only nationality is changed, being uppercased, so "gb" is stored as "GB"; the other fields
     * are stored exactly as given.
     */
    private fun JsonObject.applyTravellerField(v: String, f: TravellerFormState): TravellerFormState =
        when (stringArg("field")) {
            "full_name" -> f.copy(name = v)
            "date_of_birth" -> f.copy(dob = v)
            "nationality" -> f.copy(nationality = v.uppercase())
            "passport_number" -> f.copy(number = v)
            "passport_expiry" -> f.copy(expiry = v)
            "weight_kg" -> f.copy(weight = v)
            "bags" -> f.copy(bags = v)
            else -> throw IllegalArgumentException("unknown field")
        }

    // The photo bytes: the generated specimen when synthetic is set, otherwise the file at image_path.
    private fun JsonObject.photoBytes(): ByteArray =
        when {
            // synthetic wins even when image_path is also given.
            flagArg("synthetic") -> specimenJpeg()
            // An explicit JSON null passes this check, but stringArg then throws "image_path is
            // required".
            this["image_path"] == null -> throw IllegalArgumentException("synthetic=true or image_path is required")
            else -> File(stringArg("image_path")).readBytes()
        }

    /**
     * Delegates to the receiver and returns its result text unchanged.
     */
    private fun openPairLink(cmd: String, link: String): String =
        receiver.openPairLinkWith(cmd, link)

    companion object {
        // Each prop pairs a property name with its JSON type name; required defaults to empty,
        // leaving every property optional.
        private fun tool(name: String, description: String, vararg props: Pair<String, String>, required: List<String> = emptyList()) =
            buildJsonObject {
                put("name", name); put("description", description)
                putJsonObject("inputSchema") {
                    put("type", "object")
                    putJsonObject("properties") { props.forEach { (k, t) -> putJsonObject(k) { put("type", t) } } }
                    putJsonArray("required") { required.forEach { add(it) } }
                }
            }

        // Must name the same tools that invoke's switch handles; a tool missing here does not
        // appear in NAMES.
        val TOOLS: JsonArray = buildJsonArray {
            add(tool("open_pair_link", "Open a Rentafen sign-in (handoff) link in the app and sign in.", "link" to "string", required = listOf("link")))
            add(tool("get_state", "The app's state: phase, trips, and the trip timeline with its flight brief and disruption."))
            add(tool("format_reply", "Split reply text into the paragraph and bullet blocks the app draws.", "text" to "string", "streaming" to "boolean", required = listOf("text")))
            add(tool("send_message", "Send a message to the agent and read the reply blocks.", "text" to "string", required = listOf("text")))
            add(tool("set_traveller_field", "Set one traveller form field (full_name, date_of_birth, nationality, passport_number, passport_expiry, weight_kg, bags); save=true saves the form.",
                "field" to "string", "value" to "string", "index" to "integer", "save" to "boolean", required = listOf("field", "value")))
            add(tool("upload_passport", "Upload a passport photo: synthetic=true or image_path.", "synthetic" to "boolean", "image_path" to "string", "index" to "integer"))
            add(tool("client_call", "Client call: action call_now, book, hang_up, mute, unmute, dismiss or state; answers with the call's (settled, with wait=true) state.",
                "action" to "string", "wait" to "boolean"))
            add(tool("document", "Document viewer: action open (kind), share, save, print or close; actions wait for their outcome.", "action" to "string", "kind" to "string", required = listOf("action")))
            add(tool("esign", "E-sign: step state, open, read_end, continue, consent, agree, name (name), draw, clear, sign or close; answers with the e-sign state.",
                "step" to "string", "name" to "string", "ticked" to "boolean"))
        }

        // Read from the name field that tool always writes, so the !! holds for every entry built
        // here.
        val NAMES: Set<String> = TOOLS.map { it.jsonObject["name"]!!.jsonPrimitive.content }.toSet()
    }
}
