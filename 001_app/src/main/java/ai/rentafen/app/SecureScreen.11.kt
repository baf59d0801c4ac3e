/*
 * Renders a secure panel as one top-aligned column: the uppercased eyebrow, the body lines, a
 * flexible gap, then a fixed notice slot, the buttons from secureButtons and a fixed-height foot.
 * The busy flag disables both the buttons and the foot, and every action string goes back through
 * onAction.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Height reserved for the panel's foot.
private val SECURE_FOOT_HEIGHT = 24.dp

/**
 * The secure-panel body: the eyebrow, the body lines, the fee notice, the action buttons and
 * the foot.
 */
@Composable
private fun SecurePanelContent(t: VType, client: String, notice: String?, busy: Boolean, onAction: (String) -> Unit, panel: SecurePanel) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(14.dp)
            .testTag("rentafen-secure-panel-${panel.state}"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BasicText(
            panel.eyebrow.uppercase(Locale.ROOT),
            style = t.eyebrow(V.voice),
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
        Spacer(Modifier.height(8.dp))

        // Body lines, each at most 4 lines.
        panel.lines.forEach { line ->
            BasicText(line, style = t.sans(size = 13.5.sp, color = V.t2, lineHeight = 1.45f), overflow = TextOverflow.Ellipsis, maxLines = 4)
            Spacer(Modifier.height(6.dp))
        }
        // This weighted spacer takes the leftover height, which pushes the notice, buttons and
        // foot to the bottom.
        Spacer(Modifier.weight(1f))

        // Fixed-height notice slot so the layout never jumps.
        Box(modifier = Modifier.fillMaxWidth().height(18.dp), contentAlignment = Alignment.CenterStart) {
            // The notice shows only in the "fee_due" state; otherwise the slot stays empty but
            // keeps its 18dp.
            if (notice != null && panel.state == "fee_due") {
                BasicText(notice, modifier = a11yLive(Modifier), style = t.sans(size = 12.sp, color = V.t1, lineHeight = 1.3f), overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }

        secureButtons(panel, client).forEachIndexed { i, b ->
            if (i > 0) Spacer(Modifier.height(8.dp))
            // Keyed on the button and onAction, so the same lambda is reused across
            // recompositions; a button whose action is null does nothing when clicked.
            val onClick = remember(b, onAction) { { b.action?.let(onAction); Unit } }
            SecureButtonView(b, enabled = !busy, onClick = onClick)
        }
        // The 8dp added here is taken back by the top padding, leaving the foot its full
        // SECURE_FOOT_HEIGHT.
        Box(modifier = Modifier.fillMaxWidth().height(SECURE_FOOT_HEIGHT + 8.dp).padding(top = 8.dp).testTag("rentafen-secure-foot"), contentAlignment = Alignment.TopStart) {
            SecureFoot(panel, enabled = !busy, onAction = onAction)
        }
    }
}
