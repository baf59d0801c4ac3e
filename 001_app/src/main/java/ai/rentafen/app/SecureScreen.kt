package ai.rentafen.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

const val SECURE_SCREEN_KEY = "secure_your_flight"

val STEP_STATES = setOf("todo", "current", "done")

// The action tags a secure button may name.
const val SECURE_PAY_FEE = "pay_fee"
const val SECURE_FEE_RECEIPT = "fee_receipt"
const val SECURE_SIGN = "sign"
const val SECURE_ADD_SIGNED_COPY = "add_signed_copy"
const val SECURE_OPEN_INVOICE = "open_invoice"
const val SECURE_OPEN_PORTAL = "open_portal"
const val SECURE_PORTAL_SIGNED = "portal_signed"
const val SECURE_CHOOSE_PAPER = "choose_paper"

// The actions this phone renders.
val SECURE_ACTIONS: Set<String> = setOf(
    SECURE_PAY_FEE, SECURE_FEE_RECEIPT, SECURE_SIGN,
    SECURE_ADD_SIGNED_COPY, SECURE_OPEN_INVOICE, SECURE_OPEN_PORTAL,
    SECURE_PORTAL_SIGNED, SECURE_CHOOSE_PAPER,
)

// While a secure check runs, the payload is refetched on this cadence.
const val SECURE_CHECK_POLL_MS = 6000L
const val SECURE_CHECK_MAX_POLLS = 20  // about two minutes

// Layout heights of the secure screen's sections.
val SECURE_TITLE_HEIGHT = 36.dp
val SECURE_HOLD_HEIGHT = 30.dp
val SECURE_STEP_HEIGHT = 58.dp
/**
 * Three step rows plus 2 dp: 58 * 3 + 2 = 176 dp.
 */
val SECURE_STEPS_HEIGHT = SECURE_STEP_HEIGHT * 3 + 2.dp
val SECURE_SUM_HEIGHT = 104.dp
val SECURE_OPERATOR_HEIGHT = 52.dp
val SECURE_PANEL_HEIGHT = 314.dp
val SECURE_FOOT_HEIGHT = 31.dp
val SECURE_BUTTON_HEIGHT = 44.dp
val SECURE_GAP = 10.dp

/**
 * The buttons to draw: the payload's, minus those bound to a platform the
 * client name does not contain, and minus those that are neither "busy" nor
 * one of the known [SECURE_ACTIONS].
 */
fun secureButtons(p: SecurePanel, clientName: String): List<SecureButton> =
    p.buttons.filter { b ->
        val wrongPlatform = b.platform != null && !clientName.contains(b.platform)
        // A "busy" button is kept even with an unknown action. The platform test is a substring
        // match on the client name.
        !wrongPlatform && (b.kind == "busy" || b.action in SECURE_ACTIONS)
    }

@Composable
fun SecureScreenView(
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
    sec: SecureView,
) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    val tripId = st.homeTrip?.id
    // Checking only applies while the secure state is still "fee_due".
    val checking = st.secureChecking != null && st.secureChecking == tripId && sec.state == "fee_due"
    // Restarts when checking or the trip changes. If checking is off but the state still names
    // this trip (e.g. the state left "fee_due"), the check is ended here rather than left set.
    LaunchedEffect(checking, tripId) {
        if (!checking) {
            if (st.secureChecking != null && st.secureChecking == tripId) engine.secureCheckingEnded()
            return@LaunchedEffect
        }
        // Stops after 20 refreshes (120 s) and ends the check even if the state never changed.
        repeat(SECURE_CHECK_MAX_POLLS) {
            delay(SECURE_CHECK_POLL_MS)
            engine.refresh()
        }
        engine.secureCheckingEnded()
    }

    // Null without a home trip. A missing name is dropped, so one name shows with no arrow.
    val route = st.homeTrip?.let { trip ->
        listOfNotNull(
            trip.originName?.placeName(),
            trip.destinationName?.placeName(),
        ).joinToString(" \u2192 ")
    }

    // Remembered so the handler stays the same object across recompositions.
    val act = remember(scope, engine, platform) { { a: String -> secureActionHandler(scope, engine, platform, a) } }
    ScrollingScreen(
        screen = "secure",
        header = { secureHeaderContent(engine, route, t) },
        headerHeight = 56.dp,
    ) {
        secureBodyContent(sec, checking, st, act, t, this)
    }
}
