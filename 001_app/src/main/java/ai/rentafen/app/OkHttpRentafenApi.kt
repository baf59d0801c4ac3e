/*
 * Implements the RentafenApi calls over HTTP with OkHttp against a single base URL. Two clients
 * are derived from the passed one and differ only in read timeout: every plain call uses http and
 * the streaming turn uses sse. Every request that sets headers goes through auth. The suspend
 * calls run on the IO dispatcher, block on execute, and turn any failure into a neutral value such
 * as status 0, null or false instead of throwing. turn wraps one blocking call in a callbackFlow
 * that parses server-sent events line by line into SseEvent values, while a watcher coroutine
 * cancels the call once the collector stops.
 */
package ai.rentafen.app

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.E2eReadOnly
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OkHttp-backed [RentafenApi]. Regular calls use a 30 s read timeout; the
 * SSE turn stream uses 120 s. Closing the turn flow cancels the in-flight
 * call.
 */
class OkHttpRentafenApi(
    private val base: String = "https://api.agent.example",
    client: OkHttpClient = OkHttpClient(),
) : RentafenApi {

    /**
     * Decided once, when each client is built, so changing RentafenE2e.active later does not
     * affect this instance.
     */
    private fun OkHttpClient.Builder.e2e(): OkHttpClient.Builder = apply {
        if (RentafenE2e.active) addInterceptor(E2eReadOnly.interceptor)
    }

    /**
     * Serves every non-streaming call; newBuilder shares the given client's connection pool and
     * dispatcher, so only the timeouts and the optional interceptor differ.
     */
    private val http: OkHttpClient = client.newBuilder()
        .e2e()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * OkHttp applies the read timeout to each read, so 120 s is the longest silence allowed
     * between streamed bytes before the turn fails.
     */
    private val sse: OkHttpClient = client.newBuilder()
        .e2e()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()
    /**
     * Reused for every JSON body; clientReport's parameter shadows this name, so that method
     * qualifies it with the class.
     */
    private val json = "application/json".toMediaType()

    /**
     * With a null session only User-Agent and the optional version and canary headers are sent;
     * header() replaces any earlier value of the same name.
     */
    private fun Request.Builder.auth(session: Session?): Request.Builder {
        session?.let {
            header("Authorization", "Bearer ${it.token}")
            header("x-rentafen-device", it.device)
        }
        header("User-Agent", "rentafen-app/0.1")
        // Sent only when an app version is known.
        appVersionHeader()?.let { header("x-rentafen-app-version", it) }
        // Marks requests made during live canary runs.
        if (RentafenE2e.canaryLive) header("x-rentafen-e2e", "canary-live")
        return this
    }

    /**
     * Posts args to the named tool endpoint. ok needs both a 2xx status and no "ok": false in the
     * body, so a 200 with {"ok":false} gives ok false, while a 200 with a non-JSON body gives ok
     * true and an empty result.
     */
    override suspend fun tool(name: String, args: JsonObject, session: Session?): ToolReply =
        withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder()
                    .url("$base/api/v1/agent/tools/$name")
                    .auth(session)
                    .post(args.toString().toRequestBody(json))
                    .build()
                http.newCall(req).execute().use { r ->
                    val raw = r.body?.string().orEmpty()
                    // A body that is not a JSON object becomes an empty object, so a reply is
                    // still built from the status alone.
                    val body = runCatching { Json.parseToJsonElement(raw).jsonObject }
                        .getOrDefault(JsonObject(emptyMap()))
                    ToolReply(
                        status = r.code,
                        ok = r.isSuccessful && (body.bool("ok") ?: true),
                        result = body.obj("result") ?: body,
                        card = body.obj("card")?.let { c ->
                            Card(
                                kind = c.str("kind").orEmpty(),
                                data = c.obj("card") ?: JsonObject(emptyMap()),
                            )
                        },
                    )
                }
            } catch (e: Throwable) {
                // A failed call comes back as a status-0 reply carrying the error.
                ToolReply(
                    status = 0,
                    ok = false,
                    result = buildJsonObject {
                        put("error", "offline: ${e.message ?: "no connection"}")
                    },
                    card = null,
                )
            }
        }

    /**
     * Uploads audio as the multipart form part "audio" with no session headers and answers the
     * status paired with the "text" field. The text is null when the body is not JSON or lacks
     * that field, and the pair is 0 to null when the call fails.
     */
    override suspend fun transcribe(
        audio: ByteArray,
        filename: String,
        mime: String,
    ): Pair<Int, String?> = withContext(Dispatchers.IO) {
        try {
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "audio",
                    filename,
                    audio.toRequestBody(mime.toMediaType()),
                )
                .build()
            val req = Request.Builder()
                .url("$base/api/v1/trip-nl/transcribe")
                .auth(null)
                .post(body)
                .build()
            http.newCall(req).execute().use { r ->
                val text = runCatching {
                    Json.parseToJsonElement(r.body?.string().orEmpty()).jsonObject.str("text")
                }.getOrNull()
                r.code to text
            }
        } catch (e: Throwable) {
            0 to null
        }
    }

    /**
     * Fetches an image only from the hero-image paths under [base]. Any other
     * URL, a non-image response, an empty body or one over 6,000,000 bytes
     * answers null.
     */
    override suspend fun image(url: String): ByteArray? = withContext(Dispatchers.IO) {
        // The prefix check runs before any request, so a URL on another host, or one outside the
        // listed paths, answers null without touching the network.
        if (HERO_IMAGE_PATHS.none { url.startsWith("$base$it") }) return@withContext null
        try {
            val req = Request.Builder().url(url).auth(null).get().build()
            http.newCall(req).execute().use { r ->
                val type = r.header("Content-Type").orEmpty()
                // Status and type are checked before the body is read, so an HTML error page is
                // never downloaded.
                if (!r.isSuccessful || !type.startsWith("image/")) return@withContext null
                // The whole body is read into memory before the size check; a body of 6,000,001
                // bytes answers null.
                r.body?.bytes()?.takeIf { it.isNotEmpty() && it.size <= 6_000_000 }
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Fetches the rollout object. Any failure answers null.
     */
    override suspend fun rollout(session: Session?): JsonObject? =
        withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder()
                    .url("$base/api/v1/agent/rollout")
                    .auth(session)
                    .get()
                    .build()
                // A non-2xx status answers null; a body that parses but is not an object throws in
                // jsonObject and is caught below, also giving null.
                http.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) return@withContext null
                    Json.parseToJsonElement(r.body?.string().orEmpty()).jsonObject
                }
            } catch (e: Throwable) {
                null
            }
        }

    /**
     * Fetches the public app-store table (no auth). Any failure answers null.
     */
    override suspend fun appStores(): JsonObject? = withContext(Dispatchers.IO) {
        try {
            val req = Request
                .Builder()
                .url("$base/api/v1/public/app-stores")
                .get()
                .build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                Json.parseToJsonElement(r.body?.string().orEmpty()).jsonObject
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Posts a client report. Returns the HTTP status, or 0 when the call
     * fails.
     */
    override suspend fun clientReport(json: String): Int = withContext(Dispatchers.IO) {
        // Sent without session headers, so no bearer token goes with the report.
        try {
            val req = Request.Builder()
                .url("$base/api/v1/public/app-client-report")
                .auth(null)
                .post(json.toRequestBody(this@OkHttpRentafenApi.json))
                .build()
            http.newCall(req).execute().use { r -> r.code }
        } catch (e: Throwable) {
            0
        }
    }

    /**
     * When comment is null it is left out of the JSON, so the body can be just {"stars":4};
     * RateReply.from builds the reply from the status and the parsed body.
     */
    override suspend fun rateTurn(
        turnId: String,
        stars: Int,
        comment: String?,
        session: Session,
    ): RateReply = withContext(Dispatchers.IO) {
        try {
            val body = buildJsonObject {
                put("stars", stars)
                comment?.let { put("comment", it) }
            }
            val req = Request.Builder()
                .url("$base/api/v1/agent/chat/turns/$turnId/rating")
                .auth(session)
                .post(body.toString().toRequestBody(json))
                .build()
            http.newCall(req).execute().use { r ->
                val o = runCatching { Json.parseToJsonElement(r.body?.string().orEmpty()).jsonObject }
                    .getOrDefault(JsonObject(emptyMap()))
                RateReply.from(r.code, o)
            }
        } catch (e: Throwable) {
            RateReply(status = 0, recorded = false, alreadyRated = false)
        }
    }

    /**
     * Emits one SseEvent per server event, or a single "error" event when the status is not 2xx or
     * the call throws.
     */
    override fun turn(request: JsonObject, session: Session): Flow<SseEvent> = callbackFlow {
        val req = Request.Builder()
            .url("$base/api/v1/agent/chat/turn")
            .auth(session)
            .header("Accept", "text/event-stream")
            .post(request.toString().toRequestBody(json))
            .build()
        val call = sse.newCall(req)
        // Cancels the call as soon as the collector stops, even while the stream is being read.
        val watch = launch {
            try {
                awaitCancellation()
            } finally {
                call.cancel()
            }
        }
        try {
            // execute blocks this producer coroutine, which flowOn moves onto the IO dispatcher.
            call.execute().use { r ->
                if (!r.isSuccessful) {
                    // The message depends on the status, and the status travels as a string, for
                    // example "503".
                    trySend(SseEvent("error", buildJsonObject {
                        // A 404 gets its own message.
                        put("status", r.code.toString())
                        put("message", if (r.code == 404)
                            "The Rentafen agent is not open on this account yet."
                        else
                            "I could not answer just now. Try again in a moment.")
                    }))
                } else {
                    // A response without a body ends the flow with no events.
                    val source = r.body?.source() ?: return@use
                    var event = "message"
                    val data = StringBuilder()
                    // Lines other than blank, event: and data: lines, such as ":" comments or id:
                    // lines, are ignored.
                    while (!source.exhausted()) {
                        val line = source.readUtf8Line() ?: break
                        when {
                            // A blank line dispatches the pending block. For example, "event:
                            // delta", "data: {\"a\":1}" and "" emit SseEvent("delta", {"a":1}),
                            // after which the name resets to "message".
                            line.isEmpty() -> {
                                if (data.isNotEmpty()) {
                                    val obj = runCatching {
                                        Json.parseToJsonElement(data.toString()).jsonObject
                                    }.getOrDefault(JsonObject(emptyMap()))
                                    // Blocks until the channel has room, so events are not dropped
                                    // when the collector is slower than the stream.
                                    trySendBlocking(SseEvent(event, obj))
                                }
                                event = "message"
                                data.clear()
                            }
                            line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                            line.startsWith("data:") -> {
                                // Several data lines are joined with newlines before parsing,
                                // following the SSE format.
                                if (data.isNotEmpty()) data.append('\n')
                                data.append(line.removePrefix("data:").trimStart())
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // This also runs when the watcher cancels the call; trySend does not wait and fails
            // quietly if the channel is already closed.
            trySend(SseEvent("error", buildJsonObject {
                put("status", "0")
                put("message", "No connection. Check your signal and try again.")
            }))
        }
        // Cancelling the watcher runs its finally block, which cancels a call that has already
        // finished.
        watch.cancel()
        // Closing the channel lets the collector complete normally once it has taken the buffered
        // events.
        close()
        // awaitClose is required before a callbackFlow block returns, and it keeps the producer
        // open until the collector stops; the watcher above aborts a stream still being read
        // when the collector leaves early.
        awaitClose { call.cancel() }
    }.flowOn(Dispatchers.IO)
}
