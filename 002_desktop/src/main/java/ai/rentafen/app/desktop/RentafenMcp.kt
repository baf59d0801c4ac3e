/*
 * Answers MCP requests that arrive one JSON line at a time on stdin. serve reads each line, answer
 * parses it and dispatches on the JSON-RPC method, and reply wraps either a result or an error
 * into the output line. tools/call first checks the tool name against RentafenMcpCallBlock.NAMES,
 * then runs call under runBlocking. A tool that throws is reported as text with isError set, not
 * as a JSON-RPC error. The init block installs Kit before the engine property is built, because
 * the engine reads Kit.host.prefs.
 */
package ai.rentafen.app.desktop

import ai.rentafen.app.FileSessionStore
import ai.rentafen.app.OkHttpRentafenApi
import ai.rentafen.app.RentafenEngine
import java.io.File
import java.io.InputStream
import java.io.PrintStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import net.seq1.kit.ui.Kit

/**
 * The `--mcp` server: MCP over stdio (JSON-RPC 2.0, one JSON message a line) driving one
 * [RentafenEngine] whose session and prefs are kept under [home]. Methods: initialize,
 * tools/list, tools/call (and ping); the tool bodies are [RentafenMcpCallBlock].
 * The API is RENTAFEN_API (else the default base).
 */
class RentafenMcp(private val home: File) {
    /**
     * Kotlin runs init blocks and property initializers in the order they are declared, so this
     * block must stay above engine, which reads Kit.host.
     */
    init {
        // A Kit host that is already installed is kept, so a caller that installed one first
        // decides where the prefs live.
        if (!Kit.installed) Kit.install(DesktopRentafenHost(home))
    }

    val engine: RentafenEngine = RentafenEngine(
        OkHttpRentafenApi(DesktopRentafenHost.apiBase()),
        FileSessionStore(home),
        CoroutineScope(SupervisorJob() + Dispatchers.Default),
        "desktop",
        RentafenMcpClock,
        Kit.host.prefs("rentafen"),
    ).also {
        // The e-sign steps need a device key; this host's is the in-memory software key.
        it.signingKey = JvmSoftwareSigningKey()
        // Calls go through the desktop phone, as in the window.
        it.attachClientPhone(ai.rentafen.app.DesktopDeskPhone())
        // Restore comes after the signing key and phone are attached, so a restored session starts
        // with both in place.
        it.restore()
    }

    /** The PDF seam for document actions: no dialogs, copies land under [home]/documents. */
    internal val pdf = ai.rentafen.app.DesktopPdfSeam(File(home, "documents"))

    /** Opens [link] in the engine for the [cmd] tool (a handoff or pairing link is redeemed); says where it got to. */
    fun openPairLinkWith(cmd: String, link: String): String = runBlocking {
        // runBlocking holds the calling thread until the redeem finishes. The reply is "cmd:
        // phase" in lower case, for example "pair: signed_out — reason". The " — error" part
        // appears only when signInError is set, and " (trip id)" only when homeTrip is set.
        val st = engine.redeem(link)
        "$cmd: ${st.phase.name.lowercase()}" + (st.signInError?.let { " — $it" } ?: "") +
            (st.homeTrip?.let { " (trip ${it.id})" } ?: "")
    }

    /** One tool call; an unknown tool throws [NoSuchElementException]. */
    suspend fun call(name: String, args: JsonObject): JsonObject = RentafenMcpCallBlock(name, this, args).invoke()

    /** Reads requests from [input] until it ends, answering each on [output]. */
    fun serve(input: InputStream, output: PrintStream) {
        // Anything else printed to stdout would corrupt the stream, so it goes to stderr.
        System.setOut(System.err)
        // Blank lines are skipped. Lines are answered one by one in arrival order, and each answer
        // is flushed at once so the client never waits on a buffer. Notifications print nothing.
        input.bufferedReader().lineSequence().filter { it.isNotBlank() }.forEach { line ->
            answer(line)?.let { output.println(it); output.flush() }
        }
    }

    /**
     * Returns the JSON line to write, or null for a notification.
     */
    private fun answer(line: String): String? {
        // Input that is not JSON, or is JSON but not an object, gets a parse error. Its id is
        // JsonNull because no id could be read.
        val msg = runCatching { Json.parseToJsonElement(line).jsonObject }.getOrElse {
            return reply(JsonNull, error = -32700 to "parse error")
        }
        // The id is kept as a raw JsonElement, so a string or number id is echoed back as it came.
        // An explicit "id": null is JsonNull, not Kotlin null, so that request is still answered.
        val id = msg["id"]
        // method is null when the field is absent or JSON null; a null method then falls to the
        // method-not-found branch.
        val method = msg["method"]?.jsonPrimitive?.contentOrNull
        // A notification (no id) gets no answer.
        if (id == null) return null
        // Absent params, or params that are not an object, are treated as empty.
        val params = msg["params"] as? JsonObject ?: JsonObject(emptyMap())
        return when (method) {
            "initialize" -> reply(id, buildJsonObject {
                // The client's own protocolVersion is echoed back; the fixed default is used only
                // when the client sends none.
                put("protocolVersion", params["protocolVersion"] ?: JsonPrimitive("2024-11-05"))
                // An empty tools object is enough to advertise tool support.
                putJsonObject("capabilities") { putJsonObject("tools") {} }
                putJsonObject("serverInfo") { put("name", "rentafen"); put("version", DesktopBuild.VERSION) }
            })
            "ping" -> reply(id, JsonObject(emptyMap()))
            "tools/list" -> reply(id, buildJsonObject { put("tools", RentafenMcpCallBlock.TOOLS) })
            "tools/call" -> {
                // A missing name becomes "", which is never in NAMES, so it takes the unknown-tool
                // error below.
                val name = params["name"]?.jsonPrimitive?.contentOrNull.orEmpty()
                // The name is checked before call runs, so an unknown tool is a JSON-RPC
                // invalid-params error and never reaches the NoSuchElementException path.
                if (name !in RentafenMcpCallBlock.NAMES) return reply(id, error = -32602 to "unknown tool: $name")
                val args = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())
                // On success the text is the result object's JSON string. Any exception becomes
                // its message, or its toString when it has no message, with failed set to true.
                val (text, failed) = runCatching { runBlocking { call(name, args) }.toString() to false }
                    .getOrElse { (it.message ?: it.toString()) to true }
                // Success and failure share one result shape; only the isError flag tells them
                // apart.
                reply(id, buildJsonObject {
                    putJsonArray("content") { add(buildJsonObject { put("type", "text"); put("text", text) }) }
                    put("isError", failed)
                })
            }
            else -> reply(id, error = -32601 to "method not found: $method")
        }
    }

    /**
     * Builds one response line. When error is given it is sent and result is ignored; otherwise
     * result is sent, with a null result written as JSON null.
     */
    private fun reply(id: JsonElement, result: JsonElement? = null, error: Pair<Int, String>? = null): String =
        buildJsonObject {
            put("jsonrpc", "2.0")
            // The id goes back unchanged so the client can match the answer to its request.
            put("id", id)
            if (error != null) putJsonObject("error") { put("code", error.first); put("message", error.second) }
            else put("result", result ?: JsonNull)
        }.toString()
}
