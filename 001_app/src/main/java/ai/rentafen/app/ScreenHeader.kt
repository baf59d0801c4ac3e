/*
 * Builds a screen whose content scrolls under a header that hides as the page scrolls, using a
 * HideOnScrollFrame. While the screen is shown, it copies the header's hidden fraction into
 * HeaderMotion.hidden under the screen's tag, and removes that entry when the screen leaves or the
 * tag changes. The content column starts with a spacer the height of the frame's top offset and
 * ends with a spacer sized by LocalPageBottomInset.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import net.seq1.kit.ui.HideOnScrollFrame
import net.seq1.kit.ui.rememberHideOnScrollState

/**
 * Screens with no provider above them get 0.dp, so no bottom spacer height is added.
 */
val LocalPageBottomInset = staticCompositionLocalOf { 0.dp }

val SCREEN_HEADER_HEIGHT = 76.dp

@Composable
fun ScrollingScreen(
    tag: String,
    header: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    scroll: ScrollState = rememberScrollState(),
    headerHeight: Dp = SCREEN_HEADER_HEIGHT,
    horizontalPadding: Dp = 16.dp,
    pinnedHeight: Dp = 0.dp,
    pinned: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val hide = rememberHideOnScrollState()
    // Publish how far this screen's header is hidden, keyed by tag, for as long as the screen is shown.
    LaunchedEffect(hide, tag) { snapshotFlow { hide.hiddenFraction }.collect { HeaderMotion.hidden[tag] = it } }
    // Keyed on tag, so a tag change disposes first and drops the old key rather than leaving a
    // stale entry behind.
    DisposableEffect(tag) { onDispose { HeaderMotion.hidden.remove(tag) } }
    HideOnScrollFrame(
        state = hide,
        headerHeight = headerHeight,
        headerColor = EdgeShade.colour,
        modifier = modifier,
        pinnedHeight = pinnedHeight,
        pinned = pinned,
        header = { header() },
    ) { top ->
        Column(
            probe(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll), "$tag-page")
                .padding(horizontal = horizontalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Pushes the first content below the space the frame reports as taken at the top.
            Spacer(Modifier.height(top))
            content()
            // Lets the last content scroll clear of a bottom inset provided by an ancestor.
            Spacer(
                probe(Modifier
                    .fillMaxWidth()
                    .height(LocalPageBottomInset.current), "$tag-page-inset"))
        }
    }
}
