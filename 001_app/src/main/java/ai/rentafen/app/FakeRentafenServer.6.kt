package ai.rentafen.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class FakeRentafenServer : AutoCloseable {
  private val srv: HttpServer
  // Minted handoff tokens.
  private val handoffs = ConcurrentHashMap<String, Boolean>()
  private val sessions = ConcurrentHashMap<String, String>()
  @Volatile private var pushToken: String? = null
  private val deskSessions = ConcurrentHashMap.newKeySet<String>()
  // The live call state; null reads as "ended".
  @Volatile private var callState: String? = null

  // The desk-grant gate: a session only has desk access while this is true.
  @Volatile var deskGranted = false
  @Volatile var deskShift: String
  @Volatile var deskSessionsMinted = 0
  val fakeConversationId: String

  // email (trimmed, lowercased) -> the live emailed code.
  private val codeRows = ConcurrentHashMap<String, CodeRow>()
  @Volatile var codeRequests = 0
  private val staleSessions = ConcurrentHashMap.newKeySet<String>() // session tokens marked stale
  private val stepUpRows = ConcurrentHashMap<String, CodeRow>()
  @Volatile var stepUpRequests = 0

  @Volatile var documentLinksMinted = 0
  @Volatile var documentPdfServed = 0
  @Volatile var documentPdfRefusal: String? = null

  @Volatile var feeState: String? = null
  @Volatile var flightDay: String? = null
  @Volatile var feeLinksMinted = 0

  @Volatile var opPayState: String
  @Volatile var opPayHold = false
  @Volatile var opPayNotes = 0

  @Volatile var accountDeletes = 0

  @Volatile var profileFirst: String? = null
  @Volatile var profileLast: String? = null
  @Volatile var profileEmail: String
  @Volatile var profilePhone: String? = null
  val profilePrefs = ConcurrentHashMap<String, String>()
  private val emailChangeRows = ConcurrentHashMap<String, Pair<String, CodeRow>>()
  @Volatile var profileUpdates = 0
  // The loaded trip snapshot; null means none is loaded.
  @Volatile private var snapshot: JsonObject? = null
  @Volatile var snapshotWritesRefused = 0
  val snapshotServed = ConcurrentHashMap<String, Int>()
  private val noTripHandoffs = ConcurrentHashMap.newKeySet<String>()

  /** An emailed code plus its wrong-attempt count. */
  private class CodeRow(val device: String, val code: String, var wrong: Int = 0)

  private fun callStateJson(): JsonObject {
    val s = callState ?: "ended"
    return buildJsonObject {
      put("call_ref", "AB12CD34")
      put("state", s)
      put("persona_first_name", "Sophie")
      put("strip_label", "in the app, recorded")
      put("headline", when (s) {
        "finding" -> "Finding your broker"
        "ringing_agent" -> "Ringing Sophie"
        "connected" -> "Sophie, Rentafen"
        "nobody_free" -> "Nobody free just now"
        else -> "Call with Sophie ended, 4 min. The note is on your trip."
      })
      if (s == "nobody_free") {
        put("body", "Every broker is on a call. Book a time and Sophie calls you here in the app, or carry on with rentafen in the chat.")
        put("slots", slotsJson())
      }
    }
  }

  /**
   * Desk access needs both the session in deskSessions and the shared gate. Clearing deskGranted
   * revokes every desk session at once while leaving the set intact.
   */
  private fun hasDesk(t: String) = t in deskSessions && deskGranted

  /** The session context: desk, returning (has a trip) or none. */
  private fun contextJson(t: String): JsonObject {
    val desk = hasDesk(t)
    // Desk takes precedence: a desk session never reads as returning, even when it has a trip.
    val returning = !desk && !hasNoTrip(t)
    return buildJsonObject {
      // Exactly one kind applies. A session that is neither desk nor returning (a no-trip handoff)
      // reports "none".
      put("kind", if (desk) "desk" else if (returning) "returning" else "none")
      put("returning", returning)
      if (returning) put("summary", "Welcome back. You have 1 trip with us.") else put("summary", JsonNull)
      put("prior_trips", if (returning) 1 else 0)
      if (returning) put("latest_conversation_id", fakeConversationId) else put("latest_conversation_id", JsonNull)
      putJsonObject("preferences") { contextJsonPreferences(this) }
      putJsonArray("open_enquiries") { contextJsonOpenEnquiries(this) }
      putJsonObject("privileges") { contextJsonPrivileges(desk, this@FakeRentafenServer, this) }
    }
  }

  /** The live emailed code for an address, or null. */
  fun emailedCode(email: String): String? = codeRows[email.trim().lowercase()]?.code

  /** A pending step-up code (the last in the map's iteration order), or null. */
  fun emailedStepUpCode(): String? = stepUpRows.values.lastOrNull()?.code

  /** Test hook: marks every live session token stale. */
  fun ageSessions() { staleSessions.addAll(sessions.keys) }

  /** The snapshot's app_session_state result, or null. */
  private fun snapSession(): JsonObject? =
    (snapshot?.get("app_session_state") as? JsonObject)?.get("result") as? JsonObject

  /** The first captured trip, or null for a trip-less snapshot. */
  private fun snapTrip(): JsonObject? =
    ((snapSession()?.get("trips")) as? JsonArray)?.firstOrNull() as? JsonObject

  /** The captured trip id. */
  private fun snapTripId(): String? = snapTrip()?.get("trip_id")?.jsonPrimitive?.contentOrNull

  /** Load a trip snapshot ({FAKE_BASE} is replaced with this server's base URL;
   *  blank text clears it). */
  fun loadSnapshot(text: String?): String {
    // Clearing keeps snapshotWritesRefused and snapshotServed as they are. Only a successful load
    // resets them.
    if (text.isNullOrBlank()) { snapshot = null; return "snapshot cleared" }
    // The placeholder is replaced before parsing, so snapshot URLs point at this server's current
    // port. Malformed JSON throws here, leaving the previous snapshot loaded.
    val root = Json.parseToJsonElement(text.replace("{FAKE_BASE}", base)).jsonObject
    // Accepts either a wrapper with a "tools" object or the tools map itself at the root.
    val tools = root["tools"] as? JsonObject ?: root
    // Throws IllegalArgumentException before any assignment, so a rejected text changes no state.
    require(tools["app_session_state"] is JsonObject) { "not a snapshot: no app_session_state" }
    snapshot = tools
    snapshotWritesRefused = 0
    snapshotServed.clear()
    val stage = (snapTrip()?.get("journey") as? JsonObject)?.get("stage")?.jsonPrimitive?.contentOrNull
    // The trip id is cut to 8 characters. A trip-less snapshot prints "trip=null", and the stage
    // prints null when there is no journey.
    return "snapshot trip=${snapTripId()?.take(8)} stage=$stage tools=${tools.size}"
  }

  /** Snapshot status: trip id, per-tool fetch counts and write refusals. */
  fun snapshotStatus(): String =
    if (snapshot == null) "no snapshot"
    else "snapshot trip=${snapTripId()?.take(8)} served=${snapshotServed.toSortedMap()} " +
      "writes_refused=$snapshotWritesRefused"

  private fun profileJson(): JsonObject = buildJsonObject {
    put("signed_in_as", profileEmail)
    put("first_name", profileFirst)
    put("last_name", profileLast)
    put("email", profileEmail)
    put("phone", profilePhone)
    putJsonObject("preferences") { profileJsonPreferences(this@FakeRentafenServer, this) }
    putJsonObject("preference_defaults") { profileJsonPreferenceDefaults(this) }
    putJsonObject("passport") { profileJsonPassport(this@FakeRentafenServer, this) }
  }

  /**
   * Built from the bound port on every read, so it changes if the server is rebound.
   */
  val base: String get() = "http://127.0.0.1:${srv.address.port}"
  /** The push payload for a message type. */
  fun pushPayload(type: String = "flight_update"): JsonObject {
    return buildJsonObject {
      put("registered", pushToken != null)
      putJsonObject("message") { pushPayloadMessage(this@FakeRentafenServer, type, this) }
    }
  }

  /** Mints a handoff token and returns its "rentafen://handoff?t=…" link. */
  fun mint(noTrip: Boolean = false): String {
    // Yields "vapp_h_" plus 32 hex characters. The dashes are stripped from the UUID.
    val t = "vapp_h_" + java.util.UUID.randomUUID().toString().replace("-", "")
    handoffs[t] = false
    // Only no-trip handoffs are recorded here. Every other minted token is treated as having a
    // trip.
    if (noTrip) noTripHandoffs.add(t)
    return "rentafen://handoff?t=$t"
  }

  /**
   * Any read failure, bad JSON or non-object body becomes an empty object. Handlers then see
   * missing fields rather than an exception.
   */
  private fun body(ex: HttpExchange): JsonObject =
    try { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject } catch (e: Throwable) { JsonObject(emptyMap()) }
}
