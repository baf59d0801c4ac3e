/*
 * Two small Compose text pieces that both take their font style from LocalVType: a clickable
 * underlined link, and a plain caption drawn in the same V.T3 color that a quiet link uses.
 */
package ai.rentafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TextLink(label: String, enabled: Boolean = true, quiet: Boolean = false, onClick: () -> Unit) {
  val t = LocalVType.current
  // A disabled link keeps its size and place but is drawn at 40% alpha, and clickable ignores
  // taps. The test tag comes from the label via tagSlug. onClickLabel gives the label to
  // accessibility services.
  Box(
    modifier = Modifier
      .testTag("rentafen-link-${label.tagSlug()}")
      .height(34.dp)
      .graphicsLayer { alpha = if (enabled) 1f else 0.4f }
      .clip(RoundedCornerShape(V.RPill))
      .clickable(enabled = enabled, onClickLabel = label, onClick = onClick)
      .padding(horizontal = 8.dp),
    contentAlignment = Alignment.Center,
  ) {
    // maxLines = 1 keeps the text on one line within the fixed 34dp height.
    BasicText(
      label,
      style = t.sans(13.sp, if (quiet) V.T3 else V.T1, FontWeight.Medium, 1.2f).copy(
        textDecoration = TextDecoration.Underline,
      ),
      maxLines = 1,
    )
  }
}

@Composable
fun FieldLabel(text: String) {
  val t = LocalVType.current
  // The caption is 12sp with a 4dp start inset.
  BasicText(
    text,
    modifier = Modifier.padding(start = 4.dp),
    style = t.sans(12.sp, V.T3, FontWeight.Medium, 1.2f),
  )
}
