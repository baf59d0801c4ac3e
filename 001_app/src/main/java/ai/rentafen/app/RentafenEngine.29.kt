package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

// This file is an excerpt of RentafenEngine. It holds the refund-address, fee and
// secure-pay state changes, and the launchers that run them in the engine's scope.
// Members used here but declared in other parts:
//   private val prefs: KeyValueStore
//   private fun signedOutBy(msg: String)
//   suspend fun loadRefund(): AppState
//   suspend fun loadFee(): AppState
class RentafenEngine(private val ctx: Ctx) {

    private companion object {
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            val ct = ConsoleTheme
            prefs?.let {
                ct.load(it)
                // The blue_light flag applies only when no theme choice was loaded.
                if (ct.choice.value == null && it.getBoolean("blue_light", false)) {
                    ct.set(ThemeMode.BLUE)
                }
            }
            return ct.choice.value
        }
    }


    private val api = ctx.api

    val state: StateFlow<AppState>
    private val _state: MutableStateFlow<AppState>
    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var session: Session? = null

    fun openRefundAddress() {
        _state.update {
            // Opens only when the refund on the home screen asks for an address, starting from an
            // empty field.
            if (homeRefund(it)?.wantsAddress == true) {
                it.copy(refundAddressOpen = true, refundAddress = "", notice = null)
            } else {
                it
            }
        }
    }

    fun closeRefundAddress() {
        // Closing is ignored while a send is in flight.
        _state.update { if (it.refundBusy) it else it.copy(refundAddressOpen = false, notice = null) }
    }

    fun setRefundAddress(v: String) {
        // Stored trimmed and capped at 100 characters; any notice is cleared on edit.
        _state.update { it.copy(refundAddress = v.trim().take(100), notice = null) }
    }

    /** Tell Rentafen where to send a refund that needs an address. */
    suspend fun sendRefundAddress(): Boolean {
        val s = session ?: return false
        val trip = _state.value.homeTrip?.id ?: return false
        val address = _state.value.refundAddress.trim()
        // The busy flag keeps a second tap from sending twice; an empty address is never sent.
        if (_state.value.refundBusy || address.isEmpty()) return false
        _state.update { it.copy(refundBusy = true, notice = null) }

        val r = api.tool(
            "app_refund_btc_address",
            buildJsonObject {
                put("trip_id", trip)
                put("address", address)
            },
            s,
        )
        if (r.unauthorised) {
            signedOutBy(
                "Your app session has ended. Open the link in your latest Rentafen email to sign in again."
            )
            return false
        }
        // Only an ok reply with changed set to true counts; a missing flag means nothing was
        // saved.
        val changed = r.ok && r.result.bool("changed") == true
        // The reply may carry the refund as it stands after saving.
        val fresh = if (changed) RefundView.from(r.result.obj("refund"), trip) else null
        val notice = when {
            changed -> null
            r.ok -> r.result.str("tell_client") ?: "Nothing was changed."
            r.offline -> "No connection. Nothing was sent."
            else -> r.error()
        }
        // The trip on show may have changed while the call ran, so a stale reply only clears the
        // busy flag and never lands on another trip's refund.
        _state.update { cur ->
            if (cur.homeTripId != trip) {
                cur.copy(refundBusy = false)
            } else {
                cur.copy(
                    refund = fresh ?: cur.refund,
                    refundAddressOpen = if (changed) false else cur.refundAddressOpen,
                    refundAddress = if (changed) "" else cur.refundAddress,
                    refundBusy = false,
                    notice = notice,
                )
            }
        }
        // Saved, but the reply carried no refund: read it again.
        if (changed && fresh == null) loadRefund()
        return changed
    }

    fun sendRefundAddressAsync() {
        scope.launch { sendRefundAddress() }
    }

    /** Open the fee screen for the trip on show. */
    suspend fun openFee(): AppState {
        if (_state.value.homeTrip == null) return _state.value
        // The fee is cleared first so the previous trip's fee is not shown while loadFee runs.
        _state.update {
            it.copy(
                tab = Tab.TRIPS,
                menuOpen = false,
                sheetOpen = false,
                feeOpen = true,
                fee = null,
            )
        }
        return loadFee()
    }

    fun openFeeAsync() {
        scope.launch { openFee() }
    }

    fun closeFee() {
        _state.update { it.copy(feeOpen = false, feeBusy = false, fee = null, securePayTripId = null) }
    }

    /** The secure payment link was opened: remember the trip while its fee is due. */
    fun securePayOpened() {
        _state.update { st ->
            val s = st.homeSecure
            // The trip is remembered only while its fee is due; closing the fee screen forgets it.
            if (s?.state == "fee_due") {
                st.copy(securePayTripId = st.homeTrip?.id)
            } else {
                st
            }
        }
    }
}
