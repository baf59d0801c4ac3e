package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// A padded, fixed-height box that holds the given content and can draw a line behind it.
@Composable
private fun Slot(tag: String, h: Dp, line: Boolean = true, content: @Composable () -> Unit) {
	val mod =
		probe(
			Modifier
				.fillMaxWidth()
				.height(h),
			tag,
		).then(if (line) Modifier.drawBehindLine(false) else Modifier)
	// Padding is chained last, so it insets only the content, not the full-size area that the
	// earlier modifiers size and draw on.
	Box(mod.padding(vertical = 8.dp)) { content() }
}
