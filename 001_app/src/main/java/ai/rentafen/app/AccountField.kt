/*
 * Draws a labelled one-line text input inside a rounded pill, with the placeholder laid behind the
 * editable text while the value is empty. The field holds no text of its own. It shows the
 * caller's [value] and reports each edit through [onChange], so the caller's state is what keeps
 * typed characters.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A labelled one-line text field in a pill, with [placeholder] shown while it is empty. */
@Composable
fun AccountField(label: String, value: String, onChange: (String) -> Unit, placeholder: String, enabled: Boolean = true) {
    val t = LocalVType.current
    Column(Modifier.fillMaxWidth()) {
        FieldLabel(label)
        Spacer(Modifier.height(6.dp))
        Box(
            Modifier.fillMaxWidth().height(52.dp)
                .clip(RoundedCornerShape(V.rPill)).background(V.s2)
                .border(1.dp, V.line2, RoundedCornerShape(V.rPill))
                .padding(horizontal = 18.dp)
                .testTag("rentafen-field-${tagSlug(label)}"),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder is drawn first and the text field second, so the field sits on top
            // of it. Both are start-aligned, so the placeholder sits where typing begins, and it
            // disappears with the first character.
            if (value.isEmpty()) BasicText(placeholder, style = t.sans(15.sp, V.t3), maxLines = 1)
            // The field is controlled. If onChange does not write the new text back into the
            // caller's state, the shown value never changes.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                textStyle = t.sans(15.sp, V.t1),
                cursorBrush = SolidColor(V.voice),
                singleLine = true,
            )
        }
    }
}
