package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/** The desk's REST API: paths under /api/v1/desk/, sent with the desk session when there is one. */
interface DeskApi {
    suspend fun get(path: String, session: Session?): ToolReply
    suspend fun post(path: String, body: JsonObject, session: Session?): ToolReply
}
