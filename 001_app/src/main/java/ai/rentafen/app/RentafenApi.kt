package ai.rentafen.app

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonObject

/** The server surface the UI depends on. */
interface RentafenApi {
    /**
     * A null session is accepted here, unlike turn below, which always takes one.
     */
    suspend fun tool(name: String, args: JsonObject, session: Session?): ToolReply
    /**
     * The turn's reply arrives as a stream of server-sent events rather than a single value.
     */
    fun turn(request: JsonObject, session: Session): Flow<SseEvent>

    /** The rollout status; null by default. */
    suspend fun rollout(session: Session?): JsonObject? = null

    /** Rates a finished turn. */
    suspend fun rateTurn(turnId: String, stars: Int, comment: String?, session: Session): RateReply? =
        RateReply(0, false, false)

    /** Dictation's transcription as (code, body). */
    suspend fun transcribe(audio: ByteArray, filename: String, mime: String): Pair<Int, String?>? =
        0 to null

    /** Document/field-photo bytes. */
    suspend fun image(url: String): ByteArray? = null

    /** Store links; null by default. */
    suspend fun appStores(): JsonObject? = null

    /** Client failure reports; returns an HTTP code. */
    suspend fun clientReport(json: String): Int? = 0
}
