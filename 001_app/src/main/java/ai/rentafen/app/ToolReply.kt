package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/** The typed result of one tool call: HTTP status, success flag, body and optional card. */
data class ToolReply(val status: Int, val ok: Boolean, val result: JsonObject, val card: Card?) {
    /** The gate rejected the session. */
    val unauthorised: Boolean get() = status == 401

    /** No response at all (status 0) or a server-side failure. */
    val offline: Boolean get() = status == 0 || status >= 500

    /** The server's `error`, else its `message`, else a generic line naming the status. */
    fun error(): String =
        str(result, "error")
            ?: str(result, "message")
            ?: "Something went wrong (HTTP $status)"
}
