/*
 * Renders the desk screen from a DeskEngine and an observed DeskUi state. The top composable
 * chooses among an opening placeholder, a handset board and a desk board, while small wrappers
 * pass engine and state on to individual board sections. Two helpers handle the sign-in link
 * field: one sets its accessibility description, one keeps its text trimmed.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shows the opening placeholder until the desk is open, then the board that fits the line.
@Composable
private fun DeskInAppContent(engine: DeskEngine, t: VType, stState: State<DeskUi>, opening: Boolean) {
    // Reading through the delegate makes this composable recompose when DeskUi changes; because
    // opening is checked first, st.line is only consulted once the desk is open.
    val st by stState
    if (opening) {
        // widthIn before fillMaxWidth caps the filled width: on a 600dp-wide container the column
        // is 480dp, on 360dp it is 360dp, and the 24dp padding then sits inside that width.
        Column(
            Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .padding(24.dp)
                .probe("desk-opening")
        ) {
            Spacer(Modifier.height(48.dp))
            BasicText("Acme desk", Modifier.a11yHeading(), t.serif(30.sp))
            Spacer(Modifier.height(12.dp))
            BasicText("Opening your desk\u2026", style = t.sans(15.sp, V.t2))
        }
    } else if (st.line.isHandset) {
        HandsetBoard(engine, st)
    } else {
        DeskBoard(engine, st)
    }
}

private fun SemanticsPropertyReceiver.signInLinkSemantics() {
    contentDescription = "Sign-in link"
}

// Stores the pasted sign-in link without surrounding whitespace.
private fun onSignInLinkChange(linkState: MutableState<String>, it: String) {
    var link by linkState
    // Writing through the delegate updates the shared state, so a paste of "  link\n" is stored as
    // "link".
    link = it.trim()
}

/**
 * These wrappers only forward their arguments to the matching block composables.
 */
@Composable
private fun DeskBoardWhoYouAre(st: DeskUi) {
    WhoYouAre(st)
}

@Composable
private fun DeskBoardWhoTheyAre(st: DeskUi, engine: DeskEngine) {
    WhoTheyAre(st, engine)
}

@Composable
private fun DeskBoardTrip(engine: DeskEngine, st: DeskUi) {
    TripBlock(engine, st)
}

@Composable
private fun DeskBoardGoal(engine: DeskEngine, st: DeskUi) {
    GoalBlock(engine, st)
}

@Composable
private fun DeskBoardAppThread(engine: DeskEngine, st: DeskUi) {
    AppThreadBlock(engine, st)
}

@Composable
private fun DeskBoardCall(engine: DeskEngine, st: DeskUi) {
    CallBlock(engine, st)
}

@Composable
private fun DeskBoardNotes(engine: DeskEngine, st: DeskUi) {
    NotesBlock(engine, st)
}
