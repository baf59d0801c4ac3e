/*
 * Builds parts of the desk screen from a DeskUi snapshot: a labelled text field, a sheet for
 * pairing a phone, and a board that shows the phone as the handset. Each composable reads only the
 * state passed to it and hands user actions back to DeskEngine. Closing the pairing sheet calls
 * cancelPairing, and the handset board passes the same engine and state on to CallBlock.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.QrCode

/**
 * Text field that is dimmed while disabled and announces its label to accessibility services.
 */
@Composable
private fun InField(label: String, value: String, enabled: Boolean, modifier: Modifier, onChange: (String) -> Unit) {
    // Dimming goes through graphicsLayer alpha, so a disabled field keeps its size and position.
    // The label is never drawn and reaches the user only as the accessibility description.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        enabled = enabled,
        modifier = modifier
            .graphicsLayer { alpha = if (enabled) 1f else 0.5f }
            .semantics { contentDescription = label },
    )
}

/**
 * Sheet that shows the pairing QR code while a phone is being paired.
 */
@Composable
private fun PairSheet(engine: DeskEngine, st: DeskUi) {
    val t = LocalT.current
    val line = st.line
    val pairRaw = st.pairString
    // A null pairString becomes "", so Crossfade always has a non-null key, and the empty key
    // selects the pending or error text.
    val pairStr: String = pairRaw ?: ""
    // The sheet is presented only while a pair string exists and the phone is not yet paired. For
    // example, pairString "abc" with paired false shows the sheet, and the same string with paired
    // true hides it.
    val isPairing: Boolean = pairRaw != null && !st.paired

    // Dismissing the sheet calls engine.cancelPairing(), so closing it also ends pairing on the
    // engine side.
    VSheet(
        isPresented = isPairing,
        onRequestDismiss = { engine.cancelPairing() },
        content = {
            Column {
                LabHead(
                    eyebrow = "Pair a phone",
                    title = "Scan with the helmet app")
                THIN_RULE

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Paired note, the QR code, or the pending / error text.
                    Crossfade(targetState = pairStr) { k ->
                        if (k == "paired") {
                            // This branch is used only when the pair string is exactly "paired".
                            // Any other non-empty string goes to the QR branch.
                            BasicText(
                                text = "Paired",
                                style = t.serif(22.sp))
                        } else if (k.isNotEmpty()) {
                            // The raw pair string is encoded as a QR code 232 dp wide.
                            QrCode(k, size = 232.dp)
                        } else {
                            // With an empty key, st.error is shown if it is set, otherwise the
                            // placeholder text. The text is wrapped in a11yLive and capped at
                            // three lines.
                            BasicText(
                                text = st.error ?: "Making your code…",
                                style = t.sans(13.sp, V.t3),
                                modifier = a11yLive(Modifier),
                                maxLines = 3)
                        }
                    }

                    BasicText(
                        text = "Open Northdesk on your phone and scan this. This screen updates "
                            + "on its own once it links.",
                        style = t.sans(13.sp, V.t2, lineSpacing = 1.5f),
                        modifier = Modifier.fillMaxWidth())

                    // The row is hidden with alpha 0 rather than removed, so it keeps its space
                    // and the sheet's layout does not jump when line.paired changes.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .graphicsLayer { alpha = if (line.paired) 1f else 0f },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // This 6 dp square matches the one after the caption, framing the text
                        // symmetrically.
                        Box(modifier = Modifier.size(6.dp).background(V.hairline))
                        Spacer(Modifier.width(6.dp))
                        BasicText(
                            text = "SCANNABLE ACROSS THE SHOP FLOOR · LOOK DOWN",
                            style = t.mono(9.sp, V.t3, letterSpacing = 1.4f))
                        Spacer(Modifier.width(6.dp))
                        Box(modifier = Modifier.size(6.dp).background(V.hairline))
                    }
                }
            }
        },
    )
}

/**
 * Board saying that the phone is the handset, with the state of the line and the call block.
 */
@Composable
private fun HandsetBoard(engine: DeskEngine, st: DeskUi) {
    val t = LocalT.current
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {

        BoardFrame(timeAndLamps = TimeAndLamps.mediumA) {
            Column {
                Eyebrow("Your phone is the handset")
                Spacer(Modifier.height(6.dp))
                // The text comes from handsetLine(st.line, st.phone) and is cut to two lines with
                // an ellipsis. The probe tag "desk-handset-line" marks this node.
                BasicText(
                    text = handsetLine(st.line, st.phone),
                    style = t.sans(14.sp, V.t1, lineSpacing = 1.35f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = probe(Modifier.fillMaxWidth(), "desk-handset-line"),
                )
            }
        }

        // CallBlock receives the same engine and state and sits 16 dp below the board.
        CallBlock(engine = engine, st = st)
    }
}
