/*
 * Renders a six-digit code input. A transparent BasicTextField fills the whole area and receives
 * every keystroke, while a Row of six boxes drawn over it shows the digits from value. Input is
 * filtered to digits, capped at six and reported through onChange, and onComplete fires when a
 * change yields exactly six digits. The field's focus state decides which box is highlighted, and
 * a LaunchedEffect restores focus when the entry is re-enabled after having been focused once.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.password
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A row of single-character boxes backed by a hidden text field that handles focus and input.
@Composable
internal fun CodeEntry(
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
    onComplete: (String) -> Unit,
    probeTag: String? = "code-entry",
) {
    val t = LocalVType.current
    // The box count is also the maximum code length, and the filter, the completion check and the
    // highlight all read it.
    val boxes = 6
    var focused by remember { mutableStateOf(false) }
    // Set the first time the field gains focus and never cleared, so re-enabling only reclaims
    // focus the user had already given instead of grabbing it on first display.
    var hadFocus by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(enabled) {
        // runCatching discards any exception from requestFocus, so a failed request cannot crash
        // the effect.
        if (enabled && hadFocus && !focused) runCatching { focus.requestFocus() }
    }
    Box(modifier = probe(Modifier.fillMaxWidth().height(52.dp), probeTag), contentAlignment = Alignment.TopStart) {
        BasicTextField(
            value = value,
            onValueChange = { raw ->
                val digits = raw.filter { ch -> ch.isDigit() }.take(boxes)
                if (digits != value) {
                    // Only real changes are forwarded. For example, typing a letter after "123"
                    // filters back to "123" and is dropped.
                    onChange(digits)
                    // Pasting "12-34-56-78" yields "123456", so onComplete fires. A seventh digit
                    // is cut off by take, so onComplete does not fire again until the value
                    // changes.
                    if (digits.length == boxes) onComplete(digits)
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(focus)
                .onFocusChanged { state ->
                    focused = state.isFocused
                    if (state.isFocused) hadFocus = true
                }
                .semantics(mergeDescendants = false) {
                    // Marks the field as password content for accessibility, in line with the
                    // NumberPassword keyboard.
                    password()
                },
            enabled = enabled,
            readOnly = false,
            textStyle = t.sans(1.sp, Color.Transparent),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
            singleLine = true,
            cursorBrush = SolidColor(Color.Transparent),
        )
        // The Row is drawn after the field, so the boxes sit on top of its 1sp transparent text
        // and transparent cursor.
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            for (i in 0 until boxes) {
                // Highlights the box that takes the next digit, so with "12" the third box (i = 2)
                // is lit. When all six are filled, the last box stays lit.
                val here = focused && enabled && (i == value.length || (i == boxes - 1 && value.length == boxes))
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(V.rCard))
                        .background(V.s2)
                        .border(1.dp, if (here) V.voice else V.line2, RoundedCornerShape(V.rCard)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Boxes beyond the entered length show empty text.
                    BasicText(value.getOrNull(i)?.toString() ?: "", style = t.sans(22.sp, V.t1, FontWeight.Medium, 1.2f))
                }
            }
        }
    }
}
