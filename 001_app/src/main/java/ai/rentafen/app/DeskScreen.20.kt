package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Single-line text input in a bordered, clipped box; the label shows as a
// placeholder while the value is empty.
@Composable
private fun InField(
    label: String, value: String, enabled: Boolean, modifier: Modifier,
    onChange: (String) -> Unit
) {
    val t = LocalVType.current
    // A disabled field dims everything inside the box to half opacity, including background,
    // border, placeholder and text.
    Box(
        modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).background(V.s2)
            .border(1.dp, V.line, RoundedCornerShape(10.dp))
            .graphicsLayer { alpha = if (enabled) 1f else 0.5f }.padding(horizontal = 10.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Drawn before the text field so the field stacks on top, and only while the value is
        // empty, so typed text never overlaps it.
        if (value.isEmpty()) BasicText(label, style = t.sans(13.sp, V.t3), overflow = TextOverflow.Ellipsis, maxLines = 1)
        // The label doubles as contentDescription because the placeholder disappears once text is
        // typed. The test tag is built from the same label.
        BasicTextField(value, onChange, enabled = enabled, singleLine = true,
            textStyle = t.sans(13.sp), cursorBrush = SolidColor(V.t1),
            modifier = Modifier.fillMaxWidth().testTag("rentafen-inbound-field-${tagSlug(label)}")
                .semantics { contentDescription = label })
    }
}
