/*
 * Implements DeskApi over OkHttp. get and post build a request from the base URL plus the path,
 * and auth attaches headers to it. send runs the blocking call on the IO dispatcher and passes the
 * status code and body text to deskReply. Any thrown failure becomes a status-0 reply holding an
 * "offline" error object, so callers receive a ToolReply instead of an exception.
 */
package ai.rentafen.app

import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** DeskApi over OkHttp; sends Bearer auth and the device header when a session is present. */
class OkHttpDeskApi(private val base: String = "https://api.desk.example", client: OkHttpClient = OkHttpClient()) : DeskApi {
    /**
     * Copies the supplied client's settings, then sets a 15-second connect timeout and a 60-second
     * read timeout.
     */
    private val http = client.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    private val json = "application/json".toMediaType()

    private fun auth(b: Request.Builder, s: Session?): Request.Builder = b.apply {
        if (s != null) { header("Authorization", "Bearer ${s.token}"); header("x-rentafen-device", s.device) }
        header("User-Agent", "example-app-desk/0.1")
    }

    private suspend fun send(req: Request): ToolReply = withContext(Dispatchers.IO) {
        try {
            http.newCall(req).execute().use { r -> deskReply(r.code, r.body?.string().orEmpty()) }
        } catch (t: Throwable) {
            // Status 0 marks that no HTTP response arrived; the error text uses the exception
            // message, or "no connection" when it has none.
            ToolReply(0, false, buildJsonObject { put("error", "offline: ${t.message ?: "no connection"}") }, null)
        }
    }

    override suspend fun get(path: String, session: Session?): ToolReply =
        send(auth(Request.Builder().url(base + path), session).get().build())

    override suspend fun post(path: String, body: JsonObject, session: Session?): ToolReply =
        send(auth(Request.Builder().url(base + path), session).post(body.toString().toRequestBody(json)).build())
}
