/*
 * Holds the app's UI state in one flow and drives two flows of work: switching the selected trip
 * and changing the colour theme. Selecting a trip checks the id, clears every per-trip field and
 * then reloads that trip's data in a background coroutine. Setting a theme applies it locally at
 * once, then syncs it remotely under a lock that needs a live session.
 */
package ai.rentafen.app

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.seq1.kit.ui.AccountTheme
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.ThemeMode

@StabilityInferred(parameters = 0)
class RentafenEngine(private val api: RentafenApi, private val scope: CoroutineScope) {

    /**
     * Every change goes through update with copy, so each write starts from the current state and
     * keeps the fields it does not touch.
     */
    private val _state = MutableStateFlow(AppState(operatorId = ConfigAdopt.trip))
    /**
     * While this is null, syncAppearance returns false and makes no remote call.
     */
    private var session: Session? = null
    /**
     * Makes overlapping theme syncs run one after another.
     */
    private val appearanceLock = Mutex()

    fun selectTrip(id: String) {
        // Unknown ids and the trip already selected are ignored, so nothing is cleared or
        // reloaded.
        if (_state.value.trips.none { it.id == id }) return
        if (_state.value.homeTripId == id) return
        _state.update { it.copy(optionsNew = it.optionsNew - id) }
        // Reset everything tied to the previously selected trip before reloading it.
        _state.update {
            it.copy(
                homeTripId = id,
                drafts = emptyMap(),
                draftName = null,
                agent = if (it.thinking) it.agent else emptyList(),
                timeline = null,
                timelineError = null,
                walletLoading = false,
                walletFailed = false,
                wallet = null,
                walletShown = false,
                walletError = null,
                postTrip = null,
                postTripSent = false,
                postTripError = null,
                cancel = null,
                cancelReason = null,
                cancelBusy = false,
                messages = null,
                messagesError = null,
                messagesLoading = false,
                messageDraft = "",
                change = null,
                changeBookingId = null,
                changeWhen = null,
                changeChoice = null,
                changeBusy = false,
                refund = null,
                refundReason = null,
                options = null,
                optionsRefund = null,
                refundBusy = false,
                operatorPay = null,
                payments = null,
                paymentsLoading = false,
                paymentsError = null,
                operatorPayError = null,
                receipt = null,
                pendingPayment = null,
                payLink = null,
                payError = null,
                payStatus = null,
                invoice = null,
                invoiceError = null,
            )
        }
        // The loads run one after another in this order in a single coroutine, and messages load
        // only when the thread is shown.
        scope.launch {
            loadTimeline()
            loadWallet()
            if (threadShown()) loadMessages()
            loadPostTrip()
            loadCancel()
            loadChange()
            loadRefund()
            loadOptions()
            loadOperatorPay()
            loadPayments()
        }
    }

    /**
     * For example, deskGranted true opens Tab.DESK, otherwise Tab.TRIPS.
     */
    fun finishFirstRun() { _state.update { it.copy(screen = Phase.HOME, firstRun = false, tab = if (it.deskGranted) Tab.DESK else Tab.TRIPS) } }

    fun setTheme(mode: ThemeMode) {
        ConsoleTheme.set(mode)
        _state.update { it.copy(appearance = mode) }
        scope.launch { syncAppearance() }
    }

    suspend fun syncAppearance(): Boolean {
        val cur = session ?: return false
        val ok = appearanceLock.withLock {
            val synced = AccountTheme.sync(remote = AppearanceRemote(api, cur) {
                signedOutBy("Your app session has ended. Open the link in your latest Lumora email to sign in again.")
            })
            // State takes whatever ConsoleTheme.choice holds after the sync, not the mode passed
            // to setTheme.
            _state.update { it.copy(appearance = ConsoleTheme.choice.value) }
            synced
        }
        return ok
    }

}
