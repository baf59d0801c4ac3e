/*
 * Holds the app's UI state in a state flow and drives the share sheet for an option. Opening
 * fetches the sheet from the server, editing changes recipients locally, and sending emails it.
 * Both server calls need a session; without one they return the current state unchanged. An
 * unauthorised reply signs the user out through signedOutBy, and a reply that arrives after the
 * sheet was closed leaves it closed.
 */
package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

class RentafenEngine(private val api: RentafenApi, private val scope: CoroutineScope) {
  private val _state = MutableStateFlow(
    AppState(msg = "Open the link in your Rentafen email to sign in.").copy(theme = loadTheme(null)),
  )
  val state: StateFlow<AppState> = _state

  private var session: Session? = null

  private companion object {
    /**
     * Load the stored theme choice. With no choice stored and the
     * "blue_light" flag set, the blue theme is chosen.
     */
    fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
      val ct = ConsoleTheme
      if (prefs != null) {
        ct.load(prefs)
        // Blue is applied only when nothing was stored, so a saved choice always wins over the
        // flag.
        if (ct.choice.value == null && prefs.getBoolean("blue_light", false)) {
          ct.set(ThemeMode.BLUE)
        }
      }
      return ct.choice.value
    }
  }

  /**
   * Open the share sheet for an option: fetch it from the server and record
   * the result in the share state.
   */
  suspend fun openShare(id: String): AppState {
    val s = session ?: return _state.value
    // The trip id is captured before the call so the request uses the trip shown when the sheet
    // opened.
    val trip = _state.value.homeTrip?.id
    // A fresh LOADING ShareState replaces any earlier sheet, dropping its recipients and message.
    _state.update { it.copy(share = ShareState(id, SharePhase.LOADING)) }
    val r = api.tool(
      "app_share_sheet",
      buildJsonObject {
        put("option_id", id)
        if (trip != null) put("trip_id", trip)
      },
      s,
    )
    if (r.unauthorised) {
      signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
      return _state.value
    }
    val cur = _state.value.share ?: return _state.value
    // If the sheet was closed or reopened for another option during the call, this reply is
    // ignored.
    if (cur.optionId != id) return _state.value  // sheet was superseded
    // An ok reply that ShareSheet.from cannot turn into a sheet is treated like a failure and
    // blocks with the generic message.
    val sheet = if (r.ok) ShareSheet.from(r.result) else null
    _state.update {
      it.copy(
        share = it.share?.let { c ->
          when {
            // Offline is checked first, so it takes precedence over any error text.
            r.offline -> c.copy(
              phase = SharePhase.BLOCKED,
              line = "No connection. Try again when you are back online.",
            )
            sheet == null -> c.copy(
              phase = SharePhase.BLOCKED,
              line = if (r.ok) "Sharing is not available just now. Please try again shortly." else r.error(),
            )
            else -> c.copy(phase = SharePhase.READY, sheet = sheet)
          }
        },
      )
    }
    return _state.value
  }

  fun openShareAsync(id: String) {
    // Fire-and-forget; callers read the outcome from state.
    scope.launch { openShare(id) }
  }

  /** Close the share sheet by clearing the share state. */
  fun closeShare() {
    _state.update { it.copy(share = null) }
  }

  /** Edit the recipient list, bounded to 400 characters. */
  fun setShareEmails(text: String) {
    _state.update {
      it.copy(
        share = it.share?.copy(
          emails = text.take(400),
          line = null,
          sentAll = false,
        ),
      )
    }
  }

  /**
   * Share the sheet by email to the entered recipients and record the
   * server's reply in the share state.
   */
  suspend fun shareByEmail(): AppState {
    val s = session ?: return _state.value
    val sh = _state.value.share ?: return _state.value
    val sheet = sh.sheet ?: return _state.value
    // Sending only from READY also blocks a second send while one is SENDING.
    if (sh.phase != SharePhase.READY) return _state.value
    if (shareRecipients(sh.emails).isEmpty()) {
      _state.update { it.copy(share = sh.copy(line = "Add at least one email address.")) }
      return _state.value
    }
    _state.update { it.copy(share = sh.copy(phase = SharePhase.SENDING, line = null)) }
    val r = api.tool("app_share_option", shareEmailArgs(sheet.tripId, sh.optionId, sh.emails), s)
    if (r.unauthorised) {
      signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
      return _state.value
    }
    val shared = r.ok && bool(r.result, "shared") == true
    // Recipients clear only when shared is true and sent_count is above zero; a missing count
    // counts as 0.
    val sentAll = shared && (int_(r.result, "sent_count") ?: 0) > 0
    val line = when {
      r.offline -> "No connection. Try again when you are back online."
      !r.ok -> r.error()
      else -> str(r.result, "tell_client")
        ?: "Sharing is not available just now. Please try again shortly."
    }
    _state.update {
      it.copy(
        share = it.share?.let { c ->
          c.copy(
            phase = SharePhase.READY,
            // Clear the recipients once mail was sent.
            emails = if (sentAll) "" else c.emails,
            url = c.url ?: if (shared) str(r.result, "share_url") else null,
            line = line,
            sentAll = sentAll,
          )
        },
      )
    }
    return _state.value
  }

  fun shareByEmailAsync() {
    scope.launch { shareByEmail() }
  }
}
