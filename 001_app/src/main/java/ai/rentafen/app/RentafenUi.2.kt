package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import kotlinx.coroutines.delay
import net.seq1.kit.ui.Sizes

/** Back dismisses the topmost layer instead of closing the app. */
@Composable
private fun Shell(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    // With no layer open, back is not intercepted.
    BackHandler(enabled = topLayer(st) != null) { closeTopLayer(engine) }

    // While pollable, wait optionsPollSeconds and then poll the options signal;
    // restarts when pollability or the home trip changes.
    val pollable = engine.optionsPollable(st)
    val homeId = st.homeTripId
    LaunchedEffect(pollable, homeId) {
        if (!pollable) return@LaunchedEffect
        while (true) {
            // Converts seconds to milliseconds, so 30 waits 30_000 ms. The wait comes before each
            // poll, so nothing polls at start, and a key change or leaving composition cancels the
            // loop.
            delay(engine.optionsPollSeconds * 1_000L)
            engine.pollOptionsSignal()
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize().probe("shell")) {
        SpacingSetProvider(Sizes.forBucket(SpacingSets.Mobile, currentAdaptiveBucket())) {
            NavHost(st = st, engine = engine, platform = platform)
        }
    }
}

/** Centers the content in a frame no wider than the measure page width. */
@Composable
private fun PageMeasure(modifier: Modifier, content: @Composable () -> Unit) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Filling after widthIn stops at the cap, so narrow screens use the full width and wide
        // ones get a centered column.
        Box(
            Modifier.widthIn(max = Sizes.measurePage).fillMaxSize().probe("page-measure")
        ) { content() }
    }
}
