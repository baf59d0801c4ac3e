/*
 * Renders a full-width pill button for a SecureButton, styled by its kind string and by whether it
 * is busy. SecureButtonView works out the busy and solid flags once, and they decide the
 * background, border, label colour, clickability and whether BusyRing appears before the label. A
 * click reaches onClick only when the caller passes enabled as true and the button is not busy.
 */
package ai.rentafen.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fixed row height; the label is kept to one line with an ellipsis, so long text never makes the
 * pill taller.
 */
private val SECURE_BUTTON_HEIGHT = 46.dp

// A full-width pill button. It counts as busy when its kind is "busy" or it has no action:
// then it is greyed, not clickable, and shows a ring before the label.
@Composable
private fun SecureButtonView(b: SecureButton, enabled: Boolean, onClick: () -> Unit) {
    val t = LocalVType.current
    // A null action counts as busy even for kind "primary": such a button gets the V.s1 fill, the
    // ring, and no click handling.
    val busy = b.kind == "busy" || b.action == null
    val solid = b.kind == "primary"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(SECURE_BUTTON_HEIGHT)
            .probe("pill-" + tagSlug(b.label))
            .clip(RoundedCornerShape(V.rPill))
            .background(if (busy) V.s1 else if (solid) V.t1 else Color.Transparent)
            .border(
                1.dp,
                if (solid && !busy) Color.Transparent else V.line2,
                RoundedCornerShape(V.rPill)
            )
            .clickable(enabled = enabled && !busy, onClick = onClick)
            .semantics { role = Role.Button },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The row centres its children, so the ring, the 8dp gap and the label shift together as
        // one centred group.
        if (busy) {
            BusyRing()
            Spacer(Modifier.width(8.dp))
        }
        // Busy is checked before solid, so a busy primary button uses V.t3 rather than V.ink.
        BasicText(
            b.label,
            style = t.sans(
                14.5.sp,
                if (busy) V.t3 else if (solid) V.ink else V.t1,
                FontWeight.Medium,
                1.2f
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

// Small ring drawn inside a busy button.
@Composable
private fun BusyRing() {
    Canvas(Modifier.size(14.dp)) {
        // Starting at -90 degrees (the top) and sweeping 270 degrees leaves a quarter gap; the
        // stroke width is converted from dp to pixels.
        drawArc(
            color = V.t1,
            startAngle = -90f,
            sweepAngle = 270f,
            useCenter = false,
            style = Stroke(width = 1.5.dp.toPx())
        )
    }
}
