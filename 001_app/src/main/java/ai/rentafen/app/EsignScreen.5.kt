/*
 * Draws the e-sign consent block as a scrollable column holding one checkbox-style row. The row
 * keeps no checked state of its own: its tick, fill and border follow EsignState.consented.
 * Tapping it only sends a "consent" event with the requested value to the engine, so the look
 * changes once a new EsignState arrives. While e.busy is true the row cannot be toggled. The
 * consent wording comes from e.begin and appears both as visible text and in the row's
 * accessibility description.
 */
package ai.rentafen.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// This excerpt covers the consent block of the e-sign screen: a scrollable column holding a
// checkbox row with the consent text and a small tick mark.
@Composable private fun ConsentBody(engine: RentafenEngine, e: EsignState) {
    val t = LocalVType.current
    // The scope is tied to this composable's place in the composition, so a send launched from the
    // toggle is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        val consenting = e.consented
        // The toggle's onValueChange receives the opposite of consenting, and that Boolean is sent
        // as the string "true" or "false". The row's own value only flips after the engine updates
        // e.consented.
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(V.RCard))
                .background(V.S2)
                .border(1.dp, if (consenting) V.T2 else V.Line2, RoundedCornerShape(V.RCard))
                .toggleable(value = consenting, enabled = !e.busy, role = Role.Checkbox, onValueChange = { v ->
                    scope.launch { engine.send(esignEvent("consent", "value" to v.toString())) }
                })
                .padding(16.dp)
                .testTag("rentafen-esign-consent")
                .semantics { contentDescription = "Consent to e-sign church documents: ${e.begin?.consentText.orEmpty()}" },
        ) {
            Box(
                Modifier.size(26.dp).clip(RoundedCornerShape(6.dp)).background(if (consenting) V.T1 else Color.Transparent)
                    .border(1.5.dp, if (consenting) V.T1 else V.T2, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                val c = V.Ink
                // Alpha 0 hides the tick without removing it, so the 26dp box keeps its layout.
                // For a 14x14 px canvas the tick runs from (3, 7.7) to (5.88, 11.9) and on to (11,
                // 2.52).
                Canvas(Modifier.size(14.dp).graphicsLayer { alpha = if (e.consented) 1f else 0f }) {
                    val stroke = Stroke(width = 2.4f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                    drawLine(c, Offset(3f, size.height * 0.55f), Offset(size.width * 0.42f, size.height * 0.85f), stroke.width, stroke.cap)
                    drawLine(c, Offset(size.width * 0.42f, size.height * 0.85f), Offset(size.width - 3f, size.height * 0.18f), stroke.width, stroke.cap)
                }
            }
            Spacer(Modifier.width(14.dp))
            // When e.begin is null this text is empty, but the row above can still be toggled.
            BasicText(
                e.begin?.consentText.orEmpty(),
                Modifier.weight(1f).testTag("rentafen-esign-consent-text"),
                style = t.sans(15.sp, V.T1, lineHeightFactor = 1.5f),
            )
        }

    }
}
