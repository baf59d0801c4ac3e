package ai.rentafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This excerpt of the desk screen file holds part of its private helpers: the
// content of the desk board's next row, the trip block for each mode, and the small
// lambdas used by the call keys. It uses these members declared elsewhere in the file:
//   NextRow(engine: DeskEngine, st: DeskUi)
//   CardTrip(card: JsonObject)
//   InboundTrip(engine: DeskEngine, st: DeskUi, ib: JsonObject)
//   Eyebrow(text: String)
//   stateEyebrow(m: DeskMode): String
//   stateHeadline(st: DeskUi): String
//   stateDetail(st: DeskUi): String

// Content of the desk board's slot that shows the next row.
@Composable private fun deskBoardNextRow(engine: DeskEngine, st: DeskUi) {
    NextRow(engine, st)
}

// What the trip block shows for the given mode.
@Composable private fun tripBlockBody(t: VType, st: DeskUi, engine: DeskEngine, mode: DeskMode) {
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        when (mode) {
            // When the mode is CARD but no card is set, the block stays empty instead of falling
            // back to the state text.
            DeskMode.CARD -> st.card?.let { CardTrip(it) }
            // Likewise, INBOUND mode with a null inbound draws nothing.
            DeskMode.INBOUND -> st.inbound?.let { InboundTrip(engine, st, it) }
            else -> {
                // Every other mode shows an eyebrow, headline and detail taken from the state
                // helpers.
                Eyebrow(stateEyebrow(mode))
                Spacer(Modifier.height(8.dp))
                // The headline is capped at two lines and the detail at four, each ending in an
                // ellipsis, so long text stays within a bounded height.
                BasicText(
                    stateHeadline(st),
                    style = t.serif(22.sp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(6.dp))
                BasicText(
                    stateDetail(st),
                    style = t.sans(14.sp, V.t2),
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// A disabled call key is drawn at half opacity.
private fun callKeyAlpha(enabled: Boolean) = Modifier.graphicsLayer { alpha = if (enabled) 1.0f else 0.5f }

/**
 * Gives accessibility services the label to read for the key without changing what is drawn.
 */
private fun Modifier.callKeyLabel(label: String): Modifier = semantics { contentDescription = label }
