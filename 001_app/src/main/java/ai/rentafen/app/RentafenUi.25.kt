package ai.rentafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

// ===========================================================================
//  Shared UI building blocks.
//
//  Single-line values keep a fixed size and are ellipsised rather than
//  scaled down to fit.
// ===========================================================================

@Composable
private fun CodeBlock(
    code: String?,
    name: String?,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    end: Boolean = false,
) {
    val t = localVType.current
    // Null becomes empty and whitespace is trimmed before the 3..4 check; the name is used only
    // when the trimmed code is empty, otherwise a non-code value goes to placeName itself.
    val c = code?.trim().orEmpty()
    // A short alphanumeric code is shown upper-cased; otherwise fall back to the
    // place name (or a dash when there is nothing to show).
    val shown = if (c.length in 3..4 && c.all { it.isLetterOrDigit() }) c.uppercase()
                else placeName(c.ifEmpty { name ?: "—" })
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (end) Alignment.End else Alignment.Start,
    ) {
        BasicText(
            shown,
            style = t.serif(
                when {
                    // Sizes by the shown text's length, so a short place name such as "Rio" also
                    // gets the large size; "jfk" shows as "JFK" at 42sp (34sp when compact), while
                    // longer names drop to 22sp.
                    shown.length <= 4 -> (if (compact) 34 else 42).sp
                    else -> 22.sp
                },
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Place name line under the code.
        BasicText(
            text = name?.let(::placeName).orEmpty(),
            style = t.sans(12.sp, V.t2, lineHeight = 1.3f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Only the value is clamped to one ellipsised line; the label may wrap.
 */
@Composable
private fun Fact(label: String, value: String, modifier: Modifier = Modifier) {
    val t = localVType.current
    Column(modifier = modifier) {
        BasicText(label, style = t.sans(12.sp, V.t3, lineHeight = 1.3f))
        BasicText(
            value,
            style = t.sans(15.sp, V.t1, FontWeight.Medium, 1.35f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
