package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DeskEngine(
  private val api: DeskApi,
  private val scope: CoroutineScope,
  val now: () -> Long = { System.currentTimeMillis() },
  /** The phone talker; null = line presses are not applied to a phone. */
  val phone: DeskPhone? = null,
) {

  private val _state = MutableStateFlow(DeskUi())

  val state: StateFlow<DeskUi> = _state.asStateFlow()

  /** Phone press ingress: high-watermark by id — never re-applied, caught up on drops. */
  private var lastPress: Long = 0

  /** Set by an auto_answer press that arrived before the phone rang. */
  private var autoAnswerUntil: Long = 0

  /** When the phone state was last reported; the poll re-reports after 15 s without one. */
  private var lastReportAt: Long = 0

  /** Verbs applied to the phone, in order. */
  private val pressesApplied = mutableListOf<String>()

  /** Serialises phone reports. */
  private val reportLock = Mutex()

  /** The line poll — request failures back off instead of ending it. */
  private var linePoll: Job? = null

  /** The last applied version — the since-cursor for blocking reads. */
  private var lineVersion: Long = 0

  /** Reports the phone's state to the server's line. */
  private fun reportPhone(p: PhoneState) {
    val used = session() ?: return
    // Stamped when the report is queued, not when the post succeeds, so a failed post still delays
    // the next re-report.
    lastReportAt = now()

    scope.launch {
      // Serialised so reports reach the server in the order they were made.
      reportLock.withLock {
        // Built from the live phone state, falling back to the captured argument.
        // A call the line marks as carried is reported as connected.
        val live = phone?.state?.value ?: p
        val carried = if (live is PhoneState.InCall && _state.value.line.carriedConnected)
          live.copy(connected = true) else live
        api.post("/api/v1/desk/line",
          buildJsonObject { put("report", true); put("phone", phoneJson(carried)) }, used)
      }
    }

  }

  /** Press ingress. Every id is fetched and applied exactly once, in order. */
  private fun startLinePoll() {
    // Calling again while the poll runs does nothing; once it has ended, a new one can start.
    if (linePoll?.isActive == true) return
    linePoll = scope.launch {
      var fresh = true
      while (true) {
        val used = session() ?: return@launch
        // The first read fetches everything after the last press; later reads
        // block on the version cursor for up to 20 s.
        val query = if (fresh) "after=$lastPress" else "since=$lineVersion&after=$lastPress&wait_ms=20000"
        val r = api.get("/api/v1/desk/line?$query", used)
        if (signedOutIf(r, used)) return@launch
        if (!r.ok) {
          // A 404 backs off for 60 s and other failures for 2 s; neither ends the loop.
          if (r.status == 404) { delay(60_000); continue }
          delay(2_000); continue
        }
        applyLine(obj(r.result, "line"))
        // The first successful read always reports the phone; later reads report it only after 15
        // s without one.
        if (fresh) { fresh = false; reportPhone(_state.value.phone) }
        else if (now() - lastReportAt > 15_000) reportPhone(_state.value.phone)
      }
    }
  }

  /** Applies a line read: version cursor, carried derivation, new presses, handset task. */
  private suspend fun applyLine(o: JsonObject?) {
    if (o == null) return
    // A reply without a version keeps the old cursor, so the next blocking read waits from the
    // same point.
    lineVersion = o.num("version")?.toLong() ?: lineVersion
    val line = lineOf(o, _state.value.line)
    _state.update { it.copy(line = line) }
    for (el in o.arr("commands")) {
      val c = el as? JsonObject ?: return
      val id = c.num("id")?.toLong() ?: return
      if (id <= lastPress) return
      // Advanced before the verb is read, so an entry without a verb is still consumed and never
      // fetched again.
      lastPress = id
      val verb = c.str("verb") ?: return
      // Auto-answer records whether the other party's call is connected, then answers
      // a ringing phone or opens a 30 s window for a call that has not rung yet.
      if (verb == "auto_answer") {
        // False when the other party is not in a call.
        val carried = (_state.value.line.other as? PhoneState.InCall)?.connected ?: false
        _state.update { it.copy(line = it.line.copy(carriedConnected = carried)) }
        val ph = phone ?: return
        if (ph.state.value is PhoneState.Ringing) {
          ph.answer(); pressesApplied += "auto_answered"
        } else {
          // A later press replaces the window rather than extending it.
          autoAnswerUntil = now() + 30_000
        }
        continue
      }
      // Any other verb is pressed on the phone, if there is one.
      phone?.let { ph -> applyPress(verb, ph)?.let { pressesApplied += it } }
    }
    // On a handset line, sign the phone in if it is signed out.
    if (line.isHandset && _state.value.phone == PhoneState.SignedOut) phoneSignIn()
  }

  /** Asks the server to move the call's audio to [to] and shows its reply on the line. */
  suspend fun switchAudio(to: String = _state.value.line.switchTo) {
    val r = post("/api/v1/desk/phone/audio", buildJsonObject { put("to", to) }) ?: return
    val a = obj(r.result, "audio")
    // A missing message clears the old one, and a missing moving_call resets it to false.
    _state.update { s ->
      s.copy(line = s.line.copy(
        audio = a?.str("audio") ?: s.line.audio,
        message = a?.str("message"),
        movingCall = a?.bool("moving_call") ?: false,
      ))
    }
  }

}
