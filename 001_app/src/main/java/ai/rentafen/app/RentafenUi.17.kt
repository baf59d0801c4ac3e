/*
 * Builds the first-run and welcome screens in Compose from the app state, showing the screen
 * title, a voice section and a push-notification control. FirstRunScreen passes the splash state
 * and a finish callback to FirstLoginSplash, along with a content lambda that receives a mark-slot
 * modifier and renders FirstRunTrip with it. Both layouts end with a weighted spacer and then
 * PushAnswer, so the push control sits after the flexible gap. PushAnswer calls the engine before
 * the platform request, and the platform's callback reports the outcome back to the engine.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun FirstRunScreen(
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
) {
    FirstLoginSplash(
        st.splash,
        { engine.finishSplash() },
        { markSlot ->
            FirstRunTrip(engine, st, platform, markSlot)
        },
    )
}

/**
 * The name is trimmed first, so a null profile, a null name or an all-blank name gives "Welcome
 * aboard", and "  Ana " gives "Welcome aboard, Ana".
 */
fun welcomeAboard(profile: Profile?): String {
    val first = profile?.firstName?.trim()
    return if (first.isNullOrEmpty()) "Welcome aboard" else "Welcome aboard, $first"
}

@Composable
private fun FirstRunTrip(
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
    markSlot: Modifier,
) {
    val t = LocalVType.current
    val trip = st.homeTrip
    FillHeightColumn(20.dp) {
        Spacer(Modifier.height(4.dp))
        RingDashboard(markSlot, trip, t, 196.dp)
        Spacer(Modifier.height(6.dp))
        Text(
            welcomeAboard(st.profile),
            color = t.calm,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = robotoMono(),
            letterSpacing = 3.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            st.screenTitle,
            color = t.ink,
            fontSize = 25.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = archivo(),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(10.dp))
        FirstRunVoice(engine, st, platform)
        // This spacer takes the leftover height, which pushes PushAnswer toward the end of the
        // column.
        Spacer(Modifier.weight(1f))
        PushAnswer(engine, st, platform)
        Spacer(Modifier.height(22.dp))
    }
}

@Composable
private fun WelcomeScreen(
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
    markSlot: Modifier,
) {
    val t = LocalVType.current
    FillHeightColumn(20.dp) {
        Spacer(Modifier.height(12.dp))
        // markSlot is chained before slotLift, so the shared slot modifier is applied first.
        RentafenMark(58.dp, 2f, Modifier.then(markSlot).slotLift())
        Spacer(Modifier.height(8.dp))
        SlotHeader(markSlot, st.screenTitle, t)
        Spacer(Modifier.height(26.dp))
        FirstRunVoice(engine, st, platform)
        Spacer(Modifier.weight(1f))
        PushAnswer(engine, st, platform)
        Spacer(Modifier.height(22.dp))
    }
}

@Composable
private fun PushAnswer(
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
) {
    when (st.push) {
        // pushAsking runs before requestPush starts, and the callback hands both granted and token
        // to pushAnswered.
        PushState.NOT_ASKED ->
            Pill(
                "Allow",
                solid = true,
                voice = true,
                onClick = {
                    engine.pushAsking()
                    platform.requestPush { granted, token -> engine.pushAnswered(granted, token) }
                },
            )
        PushState.ASKING -> SmallTag("Asking…")
        PushState.DENIED -> SmallTag("Off")
        PushState.UNAVAILABLE -> SmallTag("Allowed")
        // Nothing is shown once push is allowed.
        PushState.ALLOWED -> {}
    }
}
