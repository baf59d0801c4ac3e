/*
 * Lays out the first-run trip screen inside a column that fills the screen's height. It shows the
 * app mark, a sign-in eyebrow, a welcome heading, an intro sentence, an optional trip hero, a
 * numbered checklist, a notice slot and the button that ends first run. Two weighted spacers share
 * the leftover height. The checklist's numbering depends on whether documents are open.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the first-run trip screen's fill-height column.
@Composable
private fun ColumnScope.FirstRunTripColumn(markSlot: Modifier, state: AppState, platform: RentafenPlatform, engine: RentafenEngine, type: VType, trip: TripView?) {
    Spacer(Modifier.height(20.dp))
    RentafenAppMark(48.dp, MarkState.IDLE, modifier = Modifier.probe("first-run-mark").then(markSlot))
    Spacer(Modifier.height(14.dp))
    BasicText(
        if (state.signedInByCode) "SIGNED IN WITH YOUR CODE" else "SIGNED IN FROM YOUR BOOKING LINK",
        style = type.eyebrow(V.voice),
    )
    Spacer(Modifier.height(8.dp))
    // The box is a fixed 38dp high, and step-based autosize shrinks the name from 30sp down to
    // 20sp in 1sp steps so it stays on one line.
    Box(Modifier.fillMaxWidth().height(38.dp).probe("first-run-title"), contentAlignment = Alignment.Center) {
        BasicText(
            welcomeAboard(state.profile),
            Modifier.a11yHeading(),
            style = type.serif(30.sp).copy(textAlign = TextAlign.Center),
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(minFontSize = 20.sp, maxFontSize = 30.sp, stepSize = 1.sp),
        )
    }
    Spacer(Modifier.height(8.dp))
    Box(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .probe("first-run-intro"),
        contentAlignment = Alignment.TopCenter,
    ) {
        BasicText(
            // Without a place the sentence would read "Your  trip"; collapse the double space.
            "Your ${trip?.place ?: ""} trip is already here. No password, no account to set up."
                .replace("Your  trip", "Your trip"),
            style = type.sans(14.5.sp, V.t2, lineHeight = 1.45f).copy(textAlign = TextAlign.Center),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
    Spacer(Modifier.height(18.dp))
    // This spacer and the one before the button each take half of the leftover height, so the hero
    // and the button sit apart rather than stacking at the top.
    Spacer(Modifier.weight(1f))

    if (trip != null) {
        // The hero appears only when a trip exists, in compact form, and is measured against the
        // engine's current day.
        TripHero(trip, state, engine.today(), compact = true)
    }

    Spacer(Modifier.height(14.dp))
    val docsUnlocked = documentsOpen(state.homeJourney, state.tripWallet)
    // n counts only the rows that are shown: with documents locked the flight row is numbered 1,
    // otherwise it is 3.
    var n = 1
    if (docsUnlocked) ChecklistRow(n++, "Trip, contract and invoice are in your wallet",
        done = state.checklist["documents_in_wallet"] ?: true,
        trailing = { BasicText("✓") }
    )
    if (docsUnlocked) ChecklistRow(n++, "Add passports",
        done = state.checklist["add_missing_passports"] == true || state.wallet?.passportOnFile == true,
        trailing = { FirstRunTripPassports(state, platform, engine) }
    )
    ChecklistRow(n++, "Turn on flight updates", done = state.push == PushState.ALLOWED,
        trailing = { FirstRunTripFlights(engine, state, platform) }
    )
    // Fixed height: a growing upload status would otherwise push the
    // "Open my trip" button down as its text changed.
    Box(Modifier.fillMaxWidth().height(40.dp).probe("first-run-notice"), contentAlignment = Alignment.CenterStart) {
        // The upload message takes precedence over the wallet notice; when neither exists, the box
        // stays empty but keeps its 40dp.
        val hint = if (state.passportUploading) "Storing the passport photo page securely…" else state.walletNotice
        if (hint != null) {
            BasicText(
                hint,
                style = type.sans(12.5.sp, V.t2, lineHeight = 1.35f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
    Spacer(Modifier.height(16.dp))
    Spacer(Modifier.weight(1f))

    // Keying on the engine keeps the same click lambda across recompositions until the engine
    // changes.
    val done = remember(engine) { { engine.finishFirstRun() } }
    WidePill("Open my trip", solid = true, onClick = done)
    Spacer(Modifier.height(12.dp))
    BasicText("Email stays as the formal record of your booking.", style = type.sans(12.sp, V.t3))
    Spacer(Modifier.height(20.dp))
}
