// Stand-in for the outside kit net.seq1.kit, written from the project's callers (only the members they use).
package net.seq1.kit.ui

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Read-only end-to-end runs: while [enabled], [interceptor] lets through only the configured
 * paths and answers every other request with 403 without sending it. The switch is kept in the
 * host's "seq1-e2e" prefs.
 */
object E2eReadOnly {
    @Volatile var enabled: Boolean = false
        private set
    @Volatile private var allowed: Set<String> = emptySet()

    private fun store(): KeyValueStore? = if (Kit.installed) runCatching { Kit.host.prefs("seq1-e2e") }.getOrNull() else null

    fun configure(allowedPaths: Set<String>) { allowed = allowedPaths }

    /** Restores the saved switch. */
    fun load() { enabled = store()?.getBoolean("read_only", false) ?: false }

    fun set(on: Boolean) {
        enabled = on
        store()?.putBoolean("read_only", on)
    }

    val interceptor: Interceptor = Interceptor { chain ->
        val req = chain.request()
        val path = req.url.encodedPath
        if (!enabled || path in allowed) chain.proceed(req)
        else Response.Builder()
            .request(req).protocol(Protocol.HTTP_1_1).code(403).message("read-only e2e run")
            .body("""{"ok":false,"error":"read-only e2e run: $path is not allowed"}""".toResponseBody("application/json".toMediaType()))
            .build()
    }
}
