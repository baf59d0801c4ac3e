/*
 * Runs the two server steps of picking a trip option: confirming the read-back sheet, then undoing
 * or withdrawing that choice. Each step reads the current AppState, calls one api tool with the
 * held session, and writes the outcome back into the same state flow. A confirmed choice is stored
 * as a ChoiceView that the undo step later reads. An unauthorised reply ends the session in both
 * steps, and any other failure leaves a reason in the state.
 */
package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RentafenEngine(
    private val api: RentafenApi,
    private val clock: () -> Long,
    private val scope: CoroutineScope,
) {
    /**
     * Single source of UI state; every step reads its latest value and writes changes with update.
     */
    private val _state = MutableStateFlow(AppState())
    private var session: Session? = null

    // ---- choice flow --------------------------------------------------------

    /** Confirms the read-back sheet with the server. */
    suspend fun confirmChoice(): AppState {
        // Every precondition returns the current state unchanged when it fails: a session, an open
        // choose step with a sheet and confirm token, and a READY phase.
        val s = session ?: return _state.value
        val choose = _state.value.choose ?: return _state.value
        val sheet = choose.sheet ?: return _state.value
        val token = sheet.token ?: return _state.value
        // Read before the server call so the compare-screen handling that follows uses the value
        // from when confirming began.
        val fromCompare = _state.value.compareOpen
        // A second call while the phase is CONFIRMING or BLOCKED returns here without another
        // request.
        if (choose.phase != ChoosePhase.READY) return _state.value
        // The sheet's trip id wins, then the home trip's id; with neither, nothing is sent.
        val tripId = sheet.tripId ?: _state.value.homeTrip?.id ?: return _state.value

        _state.update { it.copy(choose = choose.copy(phase = ChoosePhase.CONFIRMING, blocked = null)) }

        val r = api.tool("app_select_option", buildJsonObject { put("confirm_token", token) }, session = s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }

        when {
            r.ok && r.result.bool("choice_recorded") == true -> {
                // With no undo_seconds_left the window is 600 seconds, so a clock of 1000 gives an
                // undoDeadline of 601000; can_undo false leaves no deadline at all.
                val secs = r.result.int("undo_seconds_left") ?: 600
                _state.update { st ->
                    st.copy(
                        choice = ChoiceView(
                            tripId = tripId,
                            optionId = r.result.str("option_id") ?: choose.optionId,
                            label = sheet.label,
                            state = r.result.str("state") ?: "pending",
                            readBack = r.result.str("read_back") ?: sheet.readBack,
                            undoDeadline = if (r.result.bool("can_undo") == false) null
                                else clock() + secs * 1000L,
                            canWithdraw = r.result.bool("can_withdraw") == true,
                        ),
                        choose = null,
                    )
                }
                // Confirming from the compare screen closes it and lands on the open trip in the
                // trips tab.
                if (fromCompare) {
                    _state.update {
                        it.copy(
                            moment = null,
                            compareSelection = null,
                            compareOpen = false,
                            tab = Tab.TRIPS,
                            tripOpen = true,
                        )
                    }
                    // Reads the state just written, so the options pane is selected only if it is
                    // already marked as shown.
                    if (_state.value.optionsPaneShown) selectPane(TripPane.OPTIONS)
                }
                reviewMoment("option_chosen")
            }
            else -> {
                // Reason order: offline, then the server error, then the server's tell_client
                // text, then a fixed fallback.
                val why = when {
                    r.offline -> "No connection. Try again when you are back online."
                    !r.ok -> r.error()
                    else -> r.result.str("tell_client")
                        ?: "Choosing is not available just now. Ask rentafen and the team will help."
                }
                _state.update { it.copy(choose = choose.copy(phase = ChoosePhase.BLOCKED, blocked = why)) }
            }
        }
        return _state.value
    }

    /** Runs confirmChoice in the engine scope. */
    fun confirmChoiceAsync() { scope.launch { confirmChoice() } }

    // ---- undo / withdraw ----------------------------------------------------

    /**
     * Undoes the choice while the undo window is open, otherwise withdraws it
     * when the choice allows that.
     */
    suspend fun undoChoice(): AppState {
        val s = session ?: return _state.value
        // With no stored choice, one is built from the home journey's confirmation, but only if it
        // can be withdrawn; it has no undo deadline.
        val choice = _state.value.choice
            ?: _state.value.let { st ->
                st.homeTrip?.id?.let { tid ->
                    st.homeJourney?.confirmation?.takeIf { it.canWithdraw }?.let {
                        ChoiceView(
                            tripId = tid, optionId = it.optionId, label = null, state = it.state,
                            readBack = null, undoDeadline = null, canWithdraw = true,
                        )
                    }
                }
            } ?: return _state.value

        // Withdraw only once the undo window is closed and withdrawal is allowed; in every other
        // case, even with both closed, the undo tool is called.
        val withdraw = !choice.canUndo(clock()) && choice.canWithdraw
        val r = api.tool(
            if (withdraw) "app_withdraw_choice" else "app_undo_option",
            buildJsonObject { put("trip_id", choice.tripId) },
            session = s,
        )
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // Success needs an ok reply with undone or withdrawn true.
        if (!r.ok || (r.result.bool("undone") != true && r.result.bool("withdrawn") != true)) {
            val why = when {
                r.offline -> "No connection. Try again when you are back online."
                !r.ok -> r.error()
                else -> r.result.str("tell_client")
                    ?: "Choosing is not available just now. Ask rentafen and the team will help."
            }
            // Keep the choice and show the reason.
            _state.update {
                // Offline keeps the choice as it was plus the error; any other failure treats it
                // as final, clearing the deadline and withdraw option.
                val c = if (r.offline) choice.copy(lastError = why)
                    else choice.copy(state = "confirmed", undoDeadline = null, lastError = why, canWithdraw = false)
                it.copy(choice = c)
            }
            return _state.value
        }
        _state.update { st ->
            val journey = st.journeys[choice.tripId]
            val fresh = journey?.copy(confirmation = null)
            st.copy(
                choice = null,
                journeys = fresh?.let { st.journeys + (choice.tripId to it) } ?: st.journeys,
            )
        }
        // Local state is cleared before refreshing from the server.
        refresh()
        return _state.value
    }

}
