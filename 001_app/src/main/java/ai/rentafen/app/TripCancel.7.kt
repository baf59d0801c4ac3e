package ai.rentafen.app

import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

// Small private helpers for the cancel sheet: its fade and slide, its note text limit,
// and its accessibility description.
private fun Modifier.sheetAlpha(progress: State<Float>): Modifier = graphicsLayer { alpha = progress.value }

// Slides the sheet up by 24dp as progress goes from 0 to 1.
private fun Modifier.sheetSlide(progress: State<Float>): Modifier = graphicsLayer {
    // At progress 0.5 the offset is 12dp; reading the state inside the layer block keeps slide
    // updates out of recomposition.
    translationY = (1f - progress.value) * 24.dp.toPx()
}

/** Stores the cancel note, cut to its first 500 characters. */
private fun setCancelNoteLimited(eng: RentafenEngine, v: String) {
    // Notes of 500 characters or fewer are stored unchanged.
    eng.cancelNote = v.take(500)
}

private fun SemanticsPropertyReceiver.describeCancelNotice(st: AppState) {
    contentDescription = st.cancelNotice ?: ""
}
