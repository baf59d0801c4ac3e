package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

class RentafenEngine(
    private val api: RentafenApi,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    private var session: Session? = null

    private companion object {
        /** Loads the saved theme; an older "blue_light" flag maps to the blue theme when none is saved. */
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            val ct = ConsoleTheme
            if (prefs != null) {
                ct.load(prefs)
                if (ct.choice.value == null && prefs.getBoolean("blue_light", false)) {
                    ct.set(ThemeMode.BLUE)
                }
            }
            return ct.choice.value
        }
    }

    // ---- Operator payment confirmation ------------------------------------------------

    suspend fun confirmOperatorPaid(): AppState {
        val s = session ?: return _state.value
        val tripId = _state.value.homeTrip?.id ?: return _state.value
        val sheet = _state.value.paidSheet ?: return _state.value
        // A second call while the first is still waiting returns here, so one confirmation is sent
        // per tap.
        if (sheet.sending) return _state.value
        // Marked as sending before the suspending call, so a repeat call made during the wait sees
        // the flag and stops at the check above.
        _state.update { it.copy(paidSheet = sheet.copy(sending = true, error = null)) }

        val r = api.tool(
            name = "app_operator_paid",
            args = buildJsonObject {
                put("trip_id", tripId)
                put("when", sheet.whenKey)
            },
            session = s,
        )
        if (r.unauthorised) { signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again."); return _state.value }
        val ok = r.ok && bool(r.result, "recorded") == true
        val tell = if (r.ok) str(r.result, "tell_client") else r.error()
        // A reply saying the payment was already noted counts as success, so the sheet closes
        // instead of showing an error.
        val already = r.ok && bool(r.result, "already_noted") == true
        if (!ok && !already) {
            // Show the failure on the open sheet and allow another try.
            _state.update {
                // Copies the current sheet, not the captured one, so a sheet closed during the
                // call stays closed.
                it.copy(
                    paidSheet = it.paidSheet?.copy(sending = false, error = tell ?: "That did not go through. Try again."),
                    offline = r.offline,
                )
            }
            return _state.value
        }

        // Use the refreshed screen from the reply; reload it when the reply has none for this trip.
        val fresh = OperatorPayScreen.from(obj(r.result, "screen"))
        // A screen for another trip or one marked unavailable is ignored, and the current one is
        // kept until it is reloaded.
        val applied = fresh?.takeIf { it.available && it.tripId == tripId }
        _state.update { it.copy(opPay = applied ?: it.opPay, paidSheet = null, offline = false) }
        if (applied == null) loadOperatorPay()
        loadPayments()
        return _state.value
    }

    /** Runs confirmOperatorPaid() on the engine's own scope without waiting for it. */
    fun confirmOperatorPaidAsync() { scope.launch { confirmOperatorPaid() } }

    // ---- Payments ----------------------------------------------------------------------

    suspend fun loadPayments(): AppState {
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip ?: return _state.value
        if (!paymentsShown(_state.value.homeJourney)) {
            // Payments are not shown for this journey: clear any held for this trip.
            _state.update { if (it.homeTripId == trip.id) it.copy(payments = null) else it }
            return _state.value
        }
        val r = api.tool("app_payments_screen", buildJsonObject { put("trip_id", trip.id) }, s)
        if (r.unauthorised) { signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again."); return _state.value }
        if (r.ok) {
            val payments = PaymentsView.from(r.result)?.let {
                // A view with no trip id is kept, but one for a different trip is dropped to null.
                if (it.tripId == null || it.tripId == trip.id) it else null
            }
            _state.update { if (it.homeTripId == trip.id) it.copy(payments = payments, offline = false) else it }
        } else _state.update { it.copy(offline = r.offline) }
        return _state.value
    }

    /** Opens the receipt's link in an in-app tab, or fetches the document when the receipt has no link. */
    fun openPaymentReceipt(r: PaymentReceipt, platform: RentafenPlatform?) {
        if (!r.available) return
        r.url?.let { url ->
            platform?.let {
                InAppTab.open(it, url) {}
            }
            // With a link but no platform, nothing opens and the document is not fetched.
            return
        }
        openDocumentAsync(r.kind)
    }

}
