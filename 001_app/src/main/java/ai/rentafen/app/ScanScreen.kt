package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import net.seq1.kit.ui.ThemeMode
import net.seq1.kit.ui.consoleThemeMode
import net.seq1.kit.ui.motionTween

/** Opens a scan of [kind]; camera access is requested when the platform reports it must be asked for. */
fun openScan(
    platform: RentafenPlatform,
    engine: RentafenEngine,
    kind: ScanKind = ScanKind.PASSPORT,
) {
    val cam = platform.camera
    // With no camera, access is treated as NONE.
    val access = cam?.access() ?: CameraAccess.NONE
    engine.openScan(kind, access)
    // The scan is opened before access is asked for, so the result reaches an open scan.
    if (access == CameraAccess.ASK) cam?.requestAccess { ok -> engine.onCameraAccess(ok) }
}

/**
 * Full-screen passport / card scan overlay. Ink ground in both modes; it stays drawn through its exit fade.
 */
@Composable
fun ScanOverlay(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    val sc = st.scan
    val shown by animateFloatAsState(
        targetValue = if (sc != null) 1f else 0f,
        animationSpec = motionTween(240, V.ease),
        label = "scan-shown",
    )
    // Keep the last state to draw through the exit fade.
    val last = remember { arrayOfNulls<ScanState>(1) }
    // The array write is not observed state, so caching the scan here causes no extra
    // recomposition.
    if (sc != null) last[0] = sc
    // Falls back to the cached scan during the exit fade, and draws nothing if no scan was ever
    // opened.
    val draw = sc ?: last[0] ?: return
    // Once the scan is closed and the fade has reached zero, nothing is composed; until then the
    // overlay keeps drawing.
    if (sc == null && shown == 0f) return
    // Back only closes an open scan, not one that is already fading out.
    BackHandler(enabled = sc != null) { engine.closeScan() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                alpha = shown
                // Scales from 0.98 when hidden to 1 when fully shown; halfway (0.5) gives 0.99.
                scaleX = 0.98f + 0.02f * shown
                scaleY = 0.98f + 0.02f * shown
            }
            .background(V.ink)
            .probe("scan")
            .scrimTaps(),
        contentAlignment = Alignment.TopStart,
    ) {
        ScanBody(
            engine = engine,
            sc = draw,
            platform = platform,
            blueLight = consoleThemeMode() == ThemeMode.BLUE,
        )
    }
}

private val DIM = Color(0xB3000000)

private val MARK = Color(0xFFF8F9F9)

/** Warm veil colour used in blue light mode. */
val BLUE_LIGHT_VEIL: Color = Color(0xA62A1200)
