package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.Kit
import net.seq1.kit.ui.motionTween

// Foot-link actions that may be shown; a foot link with any other action is hidden.
private val SECURE_ACTIONS: Set<String> = setOf("changePassword", "lock", "resetToHaste", "signOut")

// Fixed height of the panel box.
private val SECURE_PANEL_HEIGHT = 420.dp

/** The panel box: full width, fixed height, clipped card, crossfading between panel states. */
@Composable
private fun SecurePanelBox(
    p: SecurePanel,
    busy: Boolean,
    notice: String,
    onAction: (String) -> Unit,
) {
    val t = LocalVType.current
    // The client name is empty whenever Kit is not installed, so Kit.host is never read in that
    // case.
    val clientName = if (Kit.installed) Kit.host.clientName else ""
    // The fixed height keeps the box the same size across panel states, and the clip trims
    // anything taller at the rounded corners.
    Box(
        Modifier
            .fillMaxWidth()
            .height(SECURE_PANEL_HEIGHT)
            .probe("secure-panel")
            .clip(RoundedCornerShape(V.RCard))
            .background(V.S2),
    ) {
        // Content is built from target, not p, so the outgoing state keeps drawing its own content
        // for the 240 ms fade.
        Crossfade(
            targetState = p,
            animationSpec = motionTween(240, V.Ease),
            label = "secure-panel",
        ) { target ->
            securePanelContent(t, clientName, notice, busy, onAction, target)
        }
    }
}

/** Foot: the muted foot line plus the allowed [footLink] as an underlined text link. With a link,
 *  the foot line carries the link's `lead` and is cut to one line; without one it may take two.
 *  A link with no foot renders only the link line; a foot-less linkless panel shows nothing. */
@Composable
private fun SecureFoot(p: SecurePanel, enabled: Boolean, onAction: (String) -> Unit) {
    val t = LocalVType.current
    val muted = t.sans(11.5.sp, V.T3, lineHeight = 1.35f)
    // An action outside SECURE_ACTIONS drops the link entirely, so the foot falls back to its
    // two-line, lead-free form.
    val link = p.footLink?.takeIf { SECURE_ACTIONS.contains(it.action) }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        p.foot?.let { text ->
            BasicText(
                text = if (link == null) text else text + " " + link.lead,
                style = muted,
                maxLines = if (link == null) 2 else 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (link != null) {
            // onAction only ever receives an action from SECURE_ACTIONS, because of the filter
            // above; while enabled is false, taps do nothing.
            BasicText(
                text = link.text,
                style = muted.copy(color = V.T2, textDecoration = TextDecoration.Underline),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.testTag("rentafen-secure-foot-link")
                    .clickable(
                        enabled = enabled,
                        onClickLabel = link.text,
                    ) { onAction(link.action) },
            )
        }
    }
}
