/*
 * Builds the welcome screen body inside a column, reading only AppState and handing user actions
 * to RentafenEngine and the platform. The top half shows the mark, a sign-in line, a heading with
 * the wordmark and a short intro. The bottom half shows a push-notification checklist row, a
 * notice and the button that ends first run. Two weighted spacers share the spare height between
 * these halves.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Body of the welcome screen's full-height column. */
@Composable
private fun ColumnScope.welcomeScreenContent(
    markSlot: Modifier,
    st: AppState,
    vType: VType,
    engine: RentafenEngine,
    platform: RentafenPlatform,
) {
    Spacer(Modifier.height(24.dp))
    // Weighted spacers need ColumnScope, which is why this is a ColumnScope extension; with 1.35f
    // below, spare height splits 1 : 1.35, so 235dp spare gives 100dp here and 135dp later.
    Spacer(Modifier.weight(1f))
    RentafenAppMark(markSize = 76.dp, state = MarkState.IDLE, modifier = Modifier.probe("welcome-mark").then(markSlot))
    Spacer(Modifier.height(18.dp))
    // Chosen by st.signedInByCode: true shows the code wording, false the email-link wording.
    BasicText(
        if (st.signedInByCode) "SIGNED IN WITH YOUR CODE" else "SIGNED IN FROM YOUR EMAIL LINK",
        style = vType.eyebrow(V.voice),
    )
    Spacer(Modifier.height(10.dp))
    BasicText(
        text = "Welcome to",
        modifier = Modifier.a11yHeading(),
        style = vType.serif(size = 30.sp),
    )
    Spacer(Modifier.height(6.dp))
    Wordmark(size = 36.dp)
    Spacer(Modifier.height(16.dp))
    // A fixed 66dp box keeps everything below in place however the intro wraps; text beyond three
    // lines ends in an ellipsis.
    Box(
        modifier = Modifier.fillMaxWidth().height(66.dp).probe("welcome-intro"),
        contentAlignment = Alignment.TopCenter,
    ) {
        BasicText(
            text = "Price a flight, find an empty leg or plan a whole trip, straight from your phone. No password, no account to set up.",
            style = vType.sans(size = 14.5.sp, color = V.t2, lineHeight = 1.45f).copy(textAlign = TextAlign.Center),
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
        )
    }
    Spacer(Modifier.height(22.dp))
    Spacer(Modifier.weight(1.35f))
    // The row shows as done only when push is ALLOWED; PushAnswer renders the control for
    // answering the prompt.
    ChecklistRow(1, "Turn on flight updates",
        done = st.push == PushState.ALLOWED, tag = "welcome-push",
        trailing = { PushAnswer(engine, st, platform) })
    Box(
        modifier = Modifier.fillMaxWidth().height(40.dp).probe("welcome-notice"),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicText(
            text = "Only for flights you book. You can change this at any time.",
            style = vType.sans(size = 12.5.sp, color = V.t3, lineHeight = 1.35f),
            maxLines = 2,
        )
    }
    Spacer(Modifier.height(16.dp))
    WidePill("Find a flight", true) { engine.finishFirstRun() }
    Spacer(Modifier.height(20.dp))
}
