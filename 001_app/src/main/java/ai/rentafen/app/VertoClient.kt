package ai.rentafen.app

import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Verto (JSON-RPC 2.0) client over a WebSocket. It logs in with a token, acknowledges
 * every received request, reports incoming calls and hang-ups to the listener, and
 * reconnects with a backoff while a connection is wanted.
 *
 * All state is touched only on the single [loop] thread.
 */
class VertoClient(
    private val listener: VertoListener,
    private val url: String = DEFAULT_URL,
    private val http: OkHttpClient =
        OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build(),
    private val backoffMs: List<Long> = listOf(1000, 2000, 4000, 8000, 15000, 30000),
) {
    /**
     * A daemon thread, so a pending reconnect does not keep the JVM alive.
     */
    private val loop: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "rentafen-verto").apply { isDaemon = true } }

    private var socket: WebSocket? = null
    private var token: String? = null
    private var wanted = false
    private var loggedIn = false
    private var attempt = 0
    private var reconnect: ScheduledFuture<*>? = null
    private var loginId: String? = null

    /** Session id for this client, sent with the login and every call frame. */
    val sessid: String = UUID.randomUUID().toString()

    /** The call currently offered or in progress (set on invite, cleared on bye). */
    @Volatile
    var invite: VertoInvite? = null
        private set

    /** Direction and method of every frame sent and received. */
    val trace: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Connect, or reconnect in place with a new token. */
    fun connect(loginToken: String) = loop.execute {
        token = loginToken
        wanted = true
        attempt = 0
        // The old socket is cleared before open(), so its late callbacks fail the identity check.
        reconnect?.cancel(false); reconnect = null
        socket?.close(1000, "new token"); socket = null
        open()
    }

    fun disconnect() = loop.execute {
        wanted = false
        loggedIn = false
        token = null
        invite = null
        reconnect?.cancel(false); reconnect = null
        socket?.close(1000, "signed out"); socket = null
    }

    private fun open() {
        val t = token ?: return
        loggedIn = false
        socket = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Callbacks are checked against the current socket, so a socket replaced by
                // connect or cleared by disconnect cannot log in, deliver frames or schedule a
                // reconnect.
                loop.execute { if (socket === webSocket) login(t) }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                loop.execute { if (socket === webSocket) receive(text) }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // The peer started the close; closing back completes the handshake so onClosed can
                // follow.
                webSocket.close(1000, null)
                // dropped() may be reached up to three times for one socket, but only the first
                // call finds socket still equal to it.
                loop.execute { if (socket === webSocket) dropped() }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                loop.execute { if (socket === webSocket) dropped() }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                loop.execute { if (socket === webSocket) dropped() }
            }
        })
    }

    private fun dropped() {
        socket = null
        loggedIn = false
        if (!wanted) return
        // The index stops at the last entry: attempts 0..5 wait 1000..30000 ms, and every later
        // attempt waits 30000 ms. connect() and ready() reset the count.
        val wait = backoffMs[attempt.coerceAtMost(backoffMs.size - 1)]; attempt++
        listener.onProblem(auth = false, retrying = true)
        // This is checked again when the timer fires, because disconnect or another open may have
        // run in between.
        reconnect = loop.schedule({ if (wanted && socket == null) open() }, wait, TimeUnit.MILLISECONDS)
    }

    // ---- Verto frames ---------------------------------------------------------------

    /** A JSON-RPC request (id + method + params). */
    private fun request(method: String, params: JsonObject) = send(method, UUID.randomUUID().toString(), params)

    /**
     * A frame we send. method==null makes it a RESPONSE: id echoing the incoming id and a
     * result whose method is the incoming method being acknowledged, and no method of our own.
     */
    private fun send(method: String?, id: String, params: JsonObject? = null, result: JsonObject? = null) {
        val frame = buildJsonObject {
            put("jsonrpc", "2.0"); put("id", id)
            if (method != null) put("method", method)
            if (params != null) put("params", params)
            if (result != null) put("result", result)
        }
        trace.add("out:" + (method ?: "result:" + result?.get("method")?.jsonPrimitive?.contentOrNull.orEmpty()))
        // With no socket the frame is dropped, but trace still records it.
        socket?.send(frame.toString())
    }

    private fun login(t: String) {
        val id = UUID.randomUUID().toString(); loginId = id
        send("login", id, buildJsonObject {
            put("login_token", t)
            put("userVariables", JsonObject(emptyMap()))
            put("loginParams", JsonObject(emptyMap()))
            put("sessid", sessid)
            put("User-Agent", USER_AGENT)
        })
    }

    private fun receive(text: String) {
        // Frames that do not parse as a JSON object are ignored without a trace entry.
        val msg = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val id = msg["id"]?.jsonPrimitive?.contentOrNull
        val method = msg["method"]?.jsonPrimitive?.contentOrNull
        trace.add("in:" + (method ?: if (msg["error"] != null) "error" else "result"))

        if (method == null) { // a result/error response; only the login's is acted on
            // Only the reply to the latest login is acted on. Clearing loginId means a repeated
            // reply is ignored.
            if (id != null && id == loginId) {
                loginId = null
                (msg["error"] as? JsonObject)?.let {
                    // Clearing wanted and token stops any reconnect. Clearing socket before its
                    // close callbacks arrive keeps dropped() from reporting a transient problem.
                    wanted = false; token = null
                    this.socket?.close(1000, "login refused"); this.socket = null
                    listener.onProblem(auth = true, retrying = false)
                } ?: ready()
            }
            return
        }

        val params = msg["params"] as? JsonObject ?: JsonObject(emptyMap())
        // Ack every received request by echoing its id with result {method: <incoming>}.
        if (id != null) send(null, id, result = buildJsonObject { put("method", method) })

        when (method) {
            "telnyx_rtc.clientReady" -> ready()
            "telnyx_rtc.attach", "telnyx_rtc.invite" -> {
                val callId = params.str("callID") ?: return
                val sdp = params.str("sdp") ?: return
                // An attach for the call already held is not announced again.
                if (method == "telnyx_rtc.attach" && invite?.callId == callId) return
                val inv = VertoInvite(
                    callId = callId,
                    sdp = sdp,
                    callerName = params.str("caller_id_name").orEmpty(),
                    callerNumber = params.str("caller_id_number").orEmpty(),
                    calleeNumber = params.str("callee_id_number").orEmpty(),
                )
                this.invite = inv
                listener.onInvite(inv)
            }
            "telnyx_rtc.bye" -> {
                // A bye without callID applies to the held call. The listener is told even when
                // the id is not the held one.
                val callId = params.str("callID") ?: invite?.callId ?: return
                if (invite?.callId == callId) invite = null
                listener.onBye(callId)
            }
        }
    }

    private fun ready() {
        // Both the login result and clientReady lead here, so onReady fires once per connection;
        // open() and dropped() re-arm it.
        if (loggedIn) return
        loggedIn = true; attempt = 0; listener.onReady()
    }

    // ---- outbound: answer / bye / dtmf ----------------------------------------------

    /** Dialog parameters describing the held call, sent with answer and dtmf. */
    private fun dialog(inv: VertoInvite): JsonObject = buildJsonObject {
        put("callID", inv.callId)
        put("destination_number", inv.calleeNumber)
        // The local caller fields carry the number that was called, and the remote fields carry
        // the caller.
        put("caller_id_name", "Rentafen desk")
        put("caller_id_number", inv.calleeNumber)
        put("remote_caller_id_name", inv.callerName)
        put("remote_caller_id_number", inv.callerNumber)
        put("audio", true)
        put("video", false)
        put("useStereo", false)
        put("attach", false)
        put("screenShare", false)
        put("userVariables", JsonObject(emptyMap()))
        put("custom_headers", buildJsonArray {})
    }

    /** Answer the held invite with our SDP answer. */
    fun answer(callId: String, sdp: String) = loop.execute {
        // After a bye has cleared or replaced the invite, a late answer is not sent.
        val inv = invite?.takeIf { it.callId == callId } ?: return@execute
        request("telnyx_rtc.answer", buildJsonObject {
            put("sessid", sessid)
            put("sdp", sdp)
            put("dialogParams", dialog(inv))
            put("User-Agent", USER_AGENT)
        })
    }

    /** Hang up or decline. USER_BUSY/17 declines; NORMAL_CLEARING/16 ends a call. */
    fun bye(callId: String, declined: Boolean) = loop.execute {
        // The bye is sent even when no matching call is held; destination_number is added only
        // when one is.
        val inv = invite?.takeIf { it.callId == callId }
        request("telnyx_rtc.bye", buildJsonObject {
            put("sessid", sessid)
            put("cause", if (declined) "USER_BUSY" else "NORMAL_CLEARING")
            put("causeCode", if (declined) 17 else 16)
            putJsonObject("dialogParams") {
                put("callID", callId)
                if (inv != null) put("destination_number", inv.calleeNumber)
            }
        })
        if (inv != null) invite = null
    }

    /** Send a DTMF digit on the held call. */
    fun dtmf(callId: String, digit: String) = loop.execute {
        val inv = invite?.takeIf { it.callId == callId } ?: return@execute
        request("telnyx_rtc.info", buildJsonObject {
            put("sessid", sessid)
            put("dtmf", digit)
            put("dialogParams", dialog(inv))
        })
    }

    // ---- helpers ------------------------------------------------------------------------

    fun later(ms: Long, block: () -> Unit): ScheduledFuture<*> = loop.schedule({ block() }, ms, TimeUnit.MILLISECONDS)
    /**
     * Work posted here is ordered with all client state changes.
     */
    fun post(block: () -> Unit) = loop.execute { block() }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    companion object {
        const val DEFAULT_URL = "wss://rtc.telnyx.com"

        private val json = Json { ignoreUnknownKeys = true }

        private val USER_AGENT: JsonObject = buildJsonObject {
            put("sdkVersion", "rentafen-desktop-1")
            put("data", "Rentafen desk (desktop)")
        }

        /**
         * Decode the `exp` claim from a JWT's payload (the second dotted segment,
         * base64url), or null if it cannot be read.
         */
        fun tokenExpiry(token: String): Long? = runCatching {
            val seg = token.split('.').getOrNull(1) ?: return@runCatching null
            // This rounds up to a multiple of 4, e.g. 10 chars becomes 12 with "==". A multiple of
            // 4 stays unchanged.
            val pad = seg.padEnd((seg.length + 3) / 4 * 4, '=')
            val payload = String(Base64.getUrlDecoder().decode(pad), Charsets.UTF_8)
            // exp may be a number or a string; a fractional value gives null.
            json.parseToJsonElement(payload).jsonObject["exp"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
        }.getOrNull()
    }
}
