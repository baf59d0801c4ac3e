package ai.rentafen.app

import kotlinx.serialization.json.JsonObject
import java.util.Collections

/** Wraps a desk API and records every reply body, keyed by method and path. */
class RecordingDeskApi(private val inner: DeskApi) : DeskApi {
    private val recordedBodies =
        Collections.synchronizedList(mutableListOf<Pair<String, String>>())

    /**
     * Exposes the live synchronized list, not a snapshot; hold its lock while iterating if calls
     * may still be recording.
     */
    val bodies: List<Pair<String, String>> get() = recordedBodies
    override suspend fun get(path: String, session: Session?) =
        inner.get(path, session).also { recordedBodies += "GET $path" to it.result.toString() }
    override suspend fun post(path: String, body: JsonObject, session: Session?) =
        inner.post(path, body, session).also { recordedBodies += "POST $path" to it.result.toString() }
}
