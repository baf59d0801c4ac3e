// Stand-in for the desk line's signalling server (Verto-style JSON-RPC 2.0 over a WebSocket), which can't be
// had here. It serves loopback only: takes the login token, sends clientReady, rings with an invite whose SDP
// offer comes from a real webrtc-java peer (it talks a 440 Hz tone), acknowledges answer/info, and sends and takes bye.
// Start: `java -cp <class path> ai.rentafen.signal.FakeSignalServerKt [port] [ring-after-ms]`, then point the
// desk phone at the printed URL with RENTAFEN_DESK_SIGNAL.
package ai.rentafen.signal

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.CustomAudioSource
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * One signalling server on loopback. [ringAfterMs] >= 0 rings each client that logs in after that delay;
 * [ring] and [bye] ring and hang up from outside. [log] keeps every frame taken and sent ("in:login",
 * "out:telnyx_rtc.invite", ...), [digits] the DTMF digits, [token] the last login token.
 */
class FakeSignalServer(port: Int = 0, private val ringAfterMs: Long = 2_000) {
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val digits = StringBuilder()
    @Volatile var token: String? = null
        private set
    @Volatile var peerState: RTCPeerConnectionState? = null
        private set
    @Volatile var callId: String? = null
        private set

    private val json = Json { ignoreUnknownKeys = true }
    private val loop = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "fake-signal").apply { isDaemon = true } }
    private val started = CountDownLatch(1)
    private var client: WebSocket? = null
    private var peer: RTCPeerConnection? = null
    private var pump: Thread? = null
    private val module by lazy { HeadlessAudioDeviceModule() }
    private val factory by lazy { PeerConnectionFactory(module) }

    private val server = object : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) {
        override fun onStart() = started.countDown()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            loop.execute { if (client === conn) { client = null; endCall() } }
        }
        override fun onMessage(conn: WebSocket, message: String) = loop.execute { receive(conn, message) }
        override fun onError(conn: WebSocket?, ex: Exception) { log.add("error:${ex.message}") }
    }.apply { isReuseAddr = true }

    /** The URL to give the desk phone (RENTAFEN_DESK_SIGNAL). */
    val url: String get() = "ws://${InetAddress.getLoopbackAddress().hostAddress.let { if (':' in it) "[$it]" else it }}:${server.port}"

    fun start(): FakeSignalServer {
        server.start()
        started.await(10, TimeUnit.SECONDS)
        return this
    }

    fun close() {
        loop.execute { endCall() }
        server.stop(1_000)
        loop.shutdown()
    }

    /** Rings the logged-in client: a new call id, a fresh offer. */
    fun ring(from: String = "Travel desk") = loop.execute { invite(from) }

    /** Hangs up the current call from the far end. */
    fun bye() = loop.execute {
        val id = callId ?: return@execute
        request("telnyx_rtc.bye", buildJsonObject { put("callID", id); put("cause", "NORMAL_CLEARING"); put("causeCode", 16) })
        endCall()
    }

    private fun receive(conn: WebSocket, text: String) {
        // A frame that is not a JSON object is dropped with no reply, whereas a JSON-RPC 2.0
        // server answers a parse error with code -32700.
        val msg = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val id = msg.str("id")
        val method = msg.str("method")
        log.add("in:" + (method ?: "result"))
        val params = msg["params"] as? JsonObject ?: JsonObject(emptyMap())
        when (method) {
            null -> {}
            "login" -> {
                val t = params.str("login_token")
                if (t.isNullOrBlank()) {
                    send(conn, id, error = buildJsonObject { put("code", -32000); put("message", "Authentication Required") })
                    return
                }
                // Any non-blank token is accepted and stored as it comes; nothing checks it
                // against an account, as a real signalling service would before logging in.
                token = t; client = conn
                send(conn, id, result = buildJsonObject { put("message", "logged in"); put("sessid", params.str("sessid") ?: "") })
                request("telnyx_rtc.clientReady", buildJsonObject { putJsonObject("reattached_sessions") {} })
                if (ringAfterMs >= 0) loop.schedule({ if (client === conn && callId == null) invite("Travel desk") }, ringAfterMs, TimeUnit.MILLISECONDS)
            }
            "telnyx_rtc.answer" -> {
                ack(conn, id, method)
                val sdp = params.str("sdp") ?: return
                peer?.setRemoteDescription(RTCSessionDescription(RTCSdpType.ANSWER, sdp), observer { log.add("answer-applied") })
            }
            "telnyx_rtc.info" -> { ack(conn, id, method); params.str("dtmf")?.let { digits.append(it) } }
            "telnyx_rtc.bye" -> { ack(conn, id, method); endCall() }
            else -> ack(conn, id, method)
        }
    }

    private fun invite(from: String) {
        if (client == null || callId != null) return
        val id = UUID.randomUUID().toString()
        callId = id
        var sent = false
        val sendInvite = { pc: RTCPeerConnection ->
            if (!sent && callId == id) {
                sent = true
                request("telnyx_rtc.invite", buildJsonObject {
                    put("callID", id); put("sdp", pc.localDescription.sdp)
                    // The caller and callee numbers are always the same fixed values rather than
                    // those of a real call, and only the display name can be changed.
                    put("caller_id_name", from); put("caller_id_number", "+15550100")
                    put("callee_id_number", "+15550199")
                })
            }
        }
        lateinit var pc: RTCPeerConnection
        lateinit var src: CustomAudioSource
        // The default configuration lists no ICE servers, so only host candidates are gathered and
        // the offer can connect over local addresses alone.
        pc = factory.createPeerConnection(RTCConfiguration(), object : PeerConnectionObserver {
            override fun onIceCandidate(candidate: RTCIceCandidate) {}
            override fun onIceGatheringChange(state: RTCIceGatheringState) {
                // No trickle: the invite goes once gathering is complete, with every candidate in its SDP.
                if (state == RTCIceGatheringState.COMPLETE) loop.execute { sendInvite(pc) }
            }
            override fun onConnectionChange(state: RTCPeerConnectionState) {
                peerState = state; log.add("peer:$state")
                if (state == RTCPeerConnectionState.CONNECTED) loop.schedule({ if (peer === pc) startTone(src) }, 500, TimeUnit.MILLISECONDS)
            }
        })
        peer = pc
        // The far end talks: a 440 Hz tone pushed in 10 ms frames once the call connects.
        src = CustomAudioSource()
        pc.addTrack(factory.createAudioTrack("signal-tone", src), listOf("signal"))
        pc.createOffer(RTCOfferOptions(), object : CreateSessionDescriptionObserver {
            override fun onSuccess(description: RTCSessionDescription) {
                pc.setLocalDescription(description, observer { loop.schedule({ sendInvite(pc) }, 3, TimeUnit.SECONDS) })
            }
            override fun onFailure(error: String) { log.add("offer-failed:$error") }
        })
    }

    private fun endCall() {
        callId = null
        pump?.interrupt(); pump = null
        runCatching { peer?.close() }; peer = null
    }

    private fun startTone(src: CustomAudioSource) {
        // The headless module starts recording silence as the call starts to send; pushing beside it
        // races it in the natives, so it is stopped (half a second after connecting) first.
        module.stopRecording()
        pump = Thread({
            val frame = ByteArray(960) // 480 samples, 10 ms at 48 kHz mono 16-bit
            var n = 0L
            var next = System.nanoTime()
            try {
                while (!Thread.currentThread().isInterrupted) {
                    for (i in 0 until 480) {
                        val s = (kotlin.math.sin(2 * kotlin.math.PI * 440 * n++ / 48_000) * 8000).toInt()
                        frame[2 * i] = s.toByte(); frame[2 * i + 1] = (s shr 8).toByte()
                    }
                    src.pushAudio(frame, 16, 48_000, 1, 480)
                    next += 10_000_000L
                    val wait = next - System.nanoTime()
                    if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
                }
            } catch (_: InterruptedException) {
            }
        }, "fake-signal-tone").apply { isDaemon = true; start() }
    }

    private fun observer(ok: () -> Unit) = object : SetSessionDescriptionObserver {
        override fun onSuccess() = ok()
        override fun onFailure(error: String) { log.add("sdp-failed:$error") }
    }

    private fun request(method: String, params: JsonObject) {
        val c = client ?: return
        send(c, UUID.randomUUID().toString(), method = method, params = params)
    }

    private fun ack(conn: WebSocket, id: String?, method: String) = send(conn, id, result = buildJsonObject { put("method", method) })

    private fun send(conn: WebSocket, id: String?, method: String? = null, params: JsonObject? = null,
                     result: JsonObject? = null, error: JsonObject? = null) {
        val frame = buildJsonObject {
            put("jsonrpc", "2.0"); put("id", id)
            method?.let { put("method", it) }; params?.let { put("params", it) }
            result?.let { put("result", it) }; error?.let { put("error", it) }
        }
        log.add("out:" + (method ?: if (error != null) "error" else "result"))
        runCatching { conn.send(frame.toString()) }
    }

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
}

/** Runs the stand-in until stopped: args [port] [ring-after-ms] (defaults 0 = a free port, and 2000). */
fun main(args: Array<String>) {
    val srv = FakeSignalServer(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.toLong() ?: 2_000).start()
    println(srv.url)
    System.out.flush()
    // Lines on stdin: "ring" rings again, "bye" hangs up, "quit" stops. With stdin closed (a background
    // run) it serves until the process is stopped.
    while (true) {
        when (readLine()?.trim() ?: Thread.sleep(Long.MAX_VALUE)) {
            "ring" -> srv.ring()
            "bye" -> srv.bye()
            "quit" -> break
        }
    }
    srv.close()
}
