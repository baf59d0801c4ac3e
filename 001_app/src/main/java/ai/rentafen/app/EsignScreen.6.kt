/*
 * Lays out the body of the e-signing form: a single-line name field, a label row with a Clear
 * control, and a signature pad. All three read from the EsignState snapshot and send every change
 * back through RentafenEngine methods, not local state, so the screen shows only what e holds at
 * the next composition. While e.busy is true, the field, the Clear control and the pad are all
 * disabled.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The body of the signing form: the name field, the signature label with its
// clear button, and the signature pad.
@Composable
private fun SignBody(engine: RentafenEngine, e: EsignState) {
    // Text styles come from this composition local. Each t.sans call here passes a size and a
    // colour, and the Clear label adds a weight and one more value.
    val t = LocalVType.current
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // --- Full legal name. ---
        FieldLabel("Your full name")
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .probe("esign-name")
                .clip(RoundedCornerShape(V.RPill))
                .background(V.S2)
                .border(1.dp, V.Line2, RoundedCornerShape(V.RPill))
                .padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted Box takes the row width left after the 18 dp side padding. The
            // placeholder and the field share this Box, so the placeholder is drawn beneath the
            // field's text and vanishes once e.name holds at least one character.
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // Placeholder shown under the field while it is empty.
                if (e.name.isEmpty()) {
                    BasicText(
                        "As it appears in the contract",
                        style = t.sans(15.sp, V.T3),
                        maxLines = 1,
                    )
                }
                // The field is controlled. It always displays e.name, and typed text goes only to
                // engine.esignSetName. An edit appears on screen only after the engine reflects it
                // back in e.name.
                BasicTextField(
                    value = e.name,
                    onValueChange = { engine.esignSetName(it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("rentafen-esign-name")
                        .semantics {
                            // These semantics give screen readers a label and a state hint. The
                            // testTag above separately lets UI tests find the field.
                            contentDescription = "Full legal name"
                            stateDescription = "Edit to change"
                        },
                    enabled = !e.busy,
                    textStyle = t.sans(15.sp, V.T1),
                    cursorBrush = SolidColor(V.Voice),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Done,
                    ),
                )
            }
        }

        Spacer(Modifier.height(18.dp))

        // --- E-signature: a signature pad. ---
        val hasInk = e.strokes.isNotEmpty()
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted label pushes Clear to the end of the row. Clear is hidden with alpha 0
            // rather than removed, so it keeps its 30 dp height and the row does not shift when
            // the first stroke appears. Its clickable is disabled under the same condition (no
            // strokes, or busy), so the invisible control cannot be tapped.
            Box(Modifier.weight(1f)) { FieldLabel("Your signature") }
            // "Clear" only works once something has been drawn.
            Box(
                modifier = Modifier
                    .height(30.dp)
                    .graphicsLayer { alpha = if (hasInk) 1f else 0f }
                    .clip(RoundedCornerShape(V.RPill))
                    .testTag("rentafen-esign-clear")
                    .clickable(enabled = hasInk && !e.busy) { engine.esignClearInk() }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The Clear label uses the same t.sans style helper as the rest of the form.
                BasicText(
                    "Clear",
                    style = t.sans(13.sp, V.T1, FontWeight.Medium, 1.2f),
                )
            }
        }
        // The pad draws e.strokes. Whatever its onStroke callback reports goes unchanged to
        // engine.esignSetStrokes, so the stroke list lives in the engine's state and not in the
        // pad.
        Spacer(Modifier.height(6.dp))

        // --- The pad. ---
        SignaturePad(
            strokes = e.strokes,
            enabled = !e.busy,
            onStroke = { stroke -> engine.esignSetStrokes(stroke) },
        )
    }
}
