package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class RentafenEngine(
    private val api: RentafenApi,
    private val clock: () -> Long,
    private val scope: CoroutineScope,
) {

  private val _state = MutableStateFlow(AppState())
  val state: StateFlow<AppState> = _state.asStateFlow()

  private var session: Session? = null

  // The client's own call; rebuilt whenever a phone is attached.
  var clientCall: ClientCall = ClientCallEngine({ name, args -> authedTool(name, args) }, clock = clock)
    private set
  private var callStripFollow: Job? = null

  val help: HelpEngine = HelpEngine({ name, args -> authedTool(name, args) }, clock)
  private var deskDefaulted = false

  var desk: DeskEngine? = null
    private set

  /** Loads the chip sets from the rollout. Only a non-empty server set replaces the
   *  assumed labels. */
  private suspend fun loadChips(s: Session) {
    // A missing rollout leaves both chip menus unchanged.
    val r = api.rollout(s) ?: return
    val lanes = parseChips(r["app_chips"])
    if (lanes.isNotEmpty()) {
      _state.update { it.copy(chips = chipsFromServer(lanes, AGENT_CHIPS)) }
    }
    // The no-trip menu comes from the rollout too: a non-empty lane replaces the
    // assumed words, each tagged with the no_trip lane.
    val nt = parseChips(r["app_no_trip_chips"])
    if (nt.isNotEmpty()) {
      _state.update {
        it.copy(
          noTripChips = nt.map { w -> "no_trip" to w },
        )
      }
    }
  }

  /** Applies the session context: desk privilege, desk shift, summary, open enquiry
   *  count and, when nothing else is open, the latest conversation. */
  private suspend fun applyContext(ctx: JsonObject?, s: Session) {
    if (ctx == null) return
    // The desk privilege from the context; a missing flag means not granted.
    val priv = obj(ctx, "privileges")
    val deskGranted = priv?.let { bool(it, "desk") } == true
    // Read before the update below, so a revoked grant can be told apart from one that was never
    // granted.
    val hadDesk = state.value.deskGranted
    val openConversationId = str(ctx, "latest_conversation_id")
    _state.update {
      // An existing conversation is always kept. The latest one is adopted only when nothing else
      // is open: no conversation, no trips and no home trip.
      val canAdoptOrphan = it.conversationId == null && it.trips.isEmpty() && it.homeTripId == null
      it.copy(
        deskGranted = deskGranted,
        deskShift = priv?.let { p -> str(p, "desk_shift") } ?: "none",
        contextSummary = str(ctx, "summary"),
        deliverablePaths = arr(ctx, "open_enquiries").size,
        conversationId = it.conversationId ?: if (canAdoptOrphan) openConversationId else null,
        // A desk-granted session lands on the desk tab once; after that the tab
        // is left alone. A session without the grant leaves the desk tab.
        tab = if (deskGranted && !deskDefaulted) Tab.DESK else if (!deskGranted && it.tab == Tab.DESK) Tab.TRIPS else it.tab,
      )
    }
    // Set only after the update, so the tab switch above happens once for this engine. Later
    // contexts keep whatever tab is showing.
    if (deskGranted && !deskDefaulted) deskDefaulted = true
    // A granted session opens the desk, unless the desk was started by app sign-in
    // and is still signed in.
    desk?.let { d ->
      if (deskGranted && (!d.fromAppSignIn || d.state.value.mode == DeskMode.SIGNED_OUT)) openDesk(s)
    }
    // A revoked grant drops the desk's app session.
    if (!deskGranted && hadDesk) {
      desk?.forgetAppSession()
    }
  }

  /** Rebuilds the client call around [phone] and follows its call strip. */
  fun attachClientPhone(phone: DeskPhone?) {
    clientCall = ClientCallEngine({ name, args -> authedTool(name, args) }, phone, scope, clock)
    followCallStrip()
  }

  private fun followCallStrip() {
    // Cancels the previous collector. Without this, an earlier call engine could still overwrite
    // callView.
    callStripFollow?.cancel()
    // Captured so the collector keeps following the engine it was started for, even after
    // clientCall is replaced.
    val c = clientCall
    callStripFollow = scope.launch {
      c.state.collect { cs ->
        val view = when(cs) {
          is CallState.Ringing ->
            ClientCallView(
              state = ClientCallStateUi.RINGING,
              label = "Calling Nia",
              slots = cs.slots,
            )

          is CallState.Connected ->
            ClientCallView(
              state = ClientCallStateUi.CONNECTED,
              label = "Nia is on the line",
              route = cs.route.ui,
              speaker = cs.speaker,
            )

          is CallState.Ended ->
            ClientCallView(
              state = ClientCallStateUi.ENDED,
              label = "Call ended",
              route = cs.route?.ui,
            )

          is CallState.Error ->
            ClientCallView(
              state = ClientCallStateUi.ERROR,
              label = "Couldn't call just now",
              msg = cs.msg,
            )

          else -> ClientCallView()
        }
        // Every call state change closes the booking sheet and clears its booking.
        _state.update { it.copy(callView = view, booking = null, showBooking = false) }
      }
    }
  }

  // ---------------------------------------------------------------- calls

  /** Calls a tool with the current session. Without a session the reply is a 401;
   *  an unauthorised reply signs the app out. */
  private suspend fun authedTool(name: String, args: JsonObject): ToolReply {
    // Without a session, the api is never called and this path does not sign out.
    val s = session ?: return ToolReply(401, false, JsonObject(emptyMap()), null)
    val r = api.tool(name, args, s)
    // The reply is still handed back to the caller after sign-out.
    if (r.unauthorised) signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
    return r
  }

  // ------------------------------------------------------------------- help

  /** Opens help for the home trip without waiting for it. */
  fun openHelpAsync() {
    val id = state.value.homeTrip?.id ?: return
    scope.launch { help.open(id) }
  }

  /** Handles a tap on a call card: "call_now" starts the call, "book" opens the
   *  booking sheet with the card's slots. */
  suspend fun callCardTap(key: String, card: JsonObject) {
    // The card's own trip comes before the home trip. With neither, the tap is ignored.
    val trip = str(card, "trip_id") ?: state.value.homeTrip?.id ?: return
    val slots = CallSlot.list(card)
    // Any other key does nothing.
    when(key) {
      "call_now" -> clientCall.start(trip, slots)
      "book" -> clientCall.openBook("Book a time", str(card, "next_free"), slots)
    }
  }

  /** Books the picked slot on the thread's trip, or else the home trip. */
  suspend fun bookCall(slotAt: String) {
    // Same fallback order: the thread's trip, then the home trip, else no booking.
    val trip = threadTripOf(state.value) ?: state.value.homeTrip?.id ?: return
    clientCall.book(trip, slotAt)
  }
}
