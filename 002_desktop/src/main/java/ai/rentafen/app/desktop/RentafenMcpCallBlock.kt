@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package ai.rentafen.app.desktop

import ai.rentafen.app.DisruptionNotice
import ai.rentafen.app.FlightBrief
import ai.rentafen.app.ReplyBlock
import ai.rentafen.app.Run
import ai.rentafen.app.Timeline
import ai.rentafen.app.TravellerFormState
import ai.rentafen.app.parseReply
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

// The suspending block behind one tool call, with the helpers that build its JSON replies
// and read its arguments.
internal class RentafenMcpCallBlock(
    val name: String,
    val receiver: RentafenMcp,
    val args: JsonObject,
    completion: Continuation<in JsonObject>?,
) : SuspendLambda(2, completion as Continuation<Any?>?),
    Function2<CoroutineScope, Continuation<in JsonObject>, Any?> {
    private var scope: Any? = null

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val block = RentafenMcpCallBlock(name, receiver, args, completion as Continuation<in JsonObject>)
        block.scope = value
        return block
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<in JsonObject>): Any? =
        (create(p1, p2) as RentafenMcpCallBlock).invokeSuspend(Unit)

    private fun runsToJson(rs: List<Run>): JsonArray = buildJsonArray {
        for (r in rs) add(buildJsonObject {
            put("kind", r.kind.name.lowercase()); put("text", r.text)
        })
    }

    private fun JsonArrayBuilder.addReplyBlocks(streaming: Boolean, a: JsonObject) =
        parseReply(a.stringArg("text"), streaming).forEach { b ->
            add(
                when (b) {
                    is ReplyBlock.Paragraph -> buildJsonObject {
                        put("kind", "paragraph")
                        putJsonArray("lines") { b.lines.forEach { add(runsToJson(it)) } }
                    }
                    is ReplyBlock.Bullets -> buildJsonObject {
                        put("kind", "bullets")
                        putJsonArray("items") { b.items.forEach { add(runsToJson(it)) } }
                    }
                }
            )
        }

    private fun JsonArrayBuilder.addSteps(tl: Timeline) = tl.steps.forEach { s ->
        add(buildJsonObject {
            put("key", s.key); put("label", s.label); put("state", s.state); put("detail", s.detail)
        })
    }

    private fun JsonArrayBuilder.addFlightLines(b: FlightBrief) = b.lines.forEach { (l, t) ->
        add(buildJsonObject { put("label", l); put("text", t) })
    }

    private fun JsonObjectBuilder.putFlightBrief(b: FlightBrief) {
        put("title", b.title)
        putJsonArray("lines") { addFlightLines(b) }
        put("aircraft_now", b.aircraftNow)
        put("handling", b.handlingText)
        put("bring", b.bring)
    }

    private fun JsonObjectBuilder.putDisruption(d: DisruptionNotice) {
        put("title", d.title)
        put("text", d.text)
    }

    private fun JsonObject.stringArg(k: String): String =
        this[k]?.jsonPrimitive?.contentOrNull ?: throw IllegalArgumentException("$k is required")

    private fun JsonObject.flagArg(k: String) =
        this[k]?.jsonPrimitive?.let { it.booleanOrNull ?: it.content.toBoolean() } ?: false

    private fun JsonObject.stringOr(k: String, cur: String?) =
        this[k]?.jsonPrimitive?.contentOrNull ?: cur.orEmpty()

    private fun JsonObject.applyTravellerField(v: String, f: TravellerFormState): TravellerFormState =
        when (stringArg("field")) {
            "full_name" -> f.copy(fullName = v)
            "date_of_birth" -> f.copy(dateOfBirth = v)
            "nationality" -> f.copy(nationality = v.uppercase())
            "passport_number" -> f.copy(passportNumber = v)
            "passport_expiry" -> f.copy(passportExpiry = v)
            "weight_kg" -> f.copy(weightKg = v)
            "bags" -> f.copy(bags = v)
            else -> throw IllegalArgumentException("unknown field")
        }

    // The photo bytes: the generated specimen when synthetic is set, otherwise the file at image_path.
    private fun JsonObject.photoBytes(): ByteArray =
        when {
            flagArg("synthetic") -> specimenJpeg()
            this["image_path"] == null -> throw IllegalArgumentException("synthetic=true or image_path is required")
            else -> File(stringArg("image_path")).readBytes()
        }

    private fun openPairLink(cmd: String, link: String): String =
        receiver.openPairLinkWith(cmd, link)
}
