package ai.rentafen.app

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

const val DESK_REPLY_MAX = 2_000

private const val REAUTH_GAP_MS = 30_000L

/** Display labels for call outcome slugs. */
val DESK_OUTCOME_LABELS = linkedMapOf(
    "reached" to "Reached",
    "wants_options" to "Wants options",
    "ready_to_book" to "Ready to book",
    "call_back" to "Call back at…",
    "quote_promised" to "Quote promised",
    "voicemail" to "Voicemail",
    "no_answer" to "No answer",
    "not_interested" to "Not interested",
    "declined" to "Declined",
    "wrong_number" to "Wrong number",
    "abusive" to "Abusive",
)

/** The card's app thread, if any. */
val DeskUi.appThread: JsonObject? get() = card?.obj("app_thread")

/** Whether the desk is what fills the screen, it or the sign-in. */
fun DeskUi.showsDesk(): Boolean = mode != DeskMode.SIGNED_OUT || fromLink

/** The state the desk turns over to, from the state the call is in. */
fun callPhaseOf(state: String?): CallPhase = when (state) {
    // Null or empty means no call; any state not listed below, including an unknown one, falls
    // through to wrap-up.
    null, "" -> CallPhase.IDLE
    "dialling_agent", "agent_ringing", "agent_answered", "whisper",
    "dialling_client", "client_ringing" -> CallPhase.DIALLING
    "bridged", "answered", "canary_talking" -> CallPhase.IN_CALL
    else -> CallPhase.WRAP_UP
}

/** "YYYY-MM-DDTHH:MM:00Z" for epoch millis floored to the minute, UTC — what the call-back wants. */
fun isoMinute(ms: Long): String {
    // Floor division keeps the remainder non-negative, so minute stays in 0..1439 even before
    // 1970. E.g. 90_061_000 ms is day 1, minute 61: 1970-01-02T01:01:00Z.
    val day = Day.fromEpochDay(Math.floorDivCompat(ms, 86_400_000L))
    val minute = ((ms - day.epochDay * 86_400_000L) / 60_000L).toInt()
    return "${day.y}-${day.m.pad2()}-${day.d.pad2()}T${(minute / 60).pad2()}:${(minute % 60).pad2()}:00Z"
}

/**
 * Call-back offers as (label, ISO minute): an hour out rounded up to the next quarter hour, today
 * 16:00 while it is still ahead, then tomorrow 10:00 and 14:00.
 */
fun callBackChoices(nowMs: Long): List<Pair<String, String>> {
    val today = Day.today(nowMs)
    val startOfToday = today.epochDay * 86_400_000L
    // Adds an hour, floors to the quarter hour, then adds one more quarter, so the offer is always
    // strictly past now plus an hour. 10:07 gives 11:15, and 10:00 gives 11:15 too.
    val inHour = ((nowMs + 3_600_000L) / 900_000L + 1L) * 900_000L
    val out = mutableListOf("In an hour" to isoMinute(inHour))
    // 57_600_000 ms is 16:00 after the day's start, offered only while now is strictly before it.
    if (nowMs < startOfToday + 57_600_000L) out += "Today 16:00" to isoMinute(startOfToday + 57_600_000L)
    // 36_000_000 and 50_400_000 ms are 10:00 and 14:00 past the next day's start.
    out += "Tomorrow 10:00" to isoMinute(startOfToday + 86_400_000L + 36_000_000L)
    out += "Tomorrow 14:00" to isoMinute(startOfToday + 86_400_000L + 50_400_000L)
    return out
}

/** The desk's call phase for the state an inbound call is in. */
fun inboundPhase(state: String?): CallPhase = when (state) {
    "ringing", "connecting" -> CallPhase.DIALLING
    "connected" -> CallPhase.IN_CALL
    "ended", "taken_by_colleague" -> CallPhase.WRAP_UP
    else -> CallPhase.IDLE
}

/** A call-back 'YYYY-MM-DD', ignoring surrounding whitespace. */
fun isIsoDay(s: String): Boolean = s.trim().matches(Regex("""\d{4}-(0[1-9]|1[0-2])-(0[1-9]|[12]\d|3[01])"""))

/** The first quote option's letter on this card, or null. A pure read of the card. */
fun firstOptionLetter(card: JsonObject?): String? {
    val opts = card?.arr("options") ?: return null
    for (o in opts) (o as? JsonObject)?.str("letter")?.let { return it }
    return null
}

/**
 * The seconds left on the card's undo, less the time since the card was fetched. 0 when there is
 * no live undo. A pure read of the card.
 */
fun confirmSecondsLeft(card: JsonObject?, fetchedAt: Long, nowMs: Long): Long {
    val confirm = card?.obj("confirm") ?: return 0L
    val s = confirm.num("undo_seconds_left")?.toLong() ?: return 0L
    // Elapsed time is truncated to whole seconds: 30 left, fetched 12.9 s ago, gives 18; never
    // below 0.
    return (s - (nowMs - fetchedAt) / 1000).coerceAtLeast(0L)
}

/** A tool reply from a desk response; a body that isn't a JSON object reads as empty. */
fun deskReply(status: Int, body: String): ToolReply {
    val json = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrDefault(JsonObject(emptyMap()))
    // Success comes from the status alone, so a 2xx with an unparseable body still counts as ok,
    // with empty JSON.
    return ToolReply(status, status in 200..299, json, null)
}

/** The clock time of an ISO instant, or a dash. */
fun deskClock(iso: String?): String = clockOf(iso) ?: "—"

/** The non-blank strings in the array under [k]. */
fun JsonObject.strs(k: String): List<String> = arr(k).mapNotNull { el ->
    (el as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }
}

/** "5" → "05". */
private fun Int.pad2(): String = toString().padStart(2, '0')
