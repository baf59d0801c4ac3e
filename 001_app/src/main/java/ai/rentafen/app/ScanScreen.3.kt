package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * A non-null notice overrides every stage, and DENIED and NO_CAMERA share the storage statement.
 */
fun scanLine(sc: ScanState): String = sc.notice ?: when (sc.stage) {
    ScanStage.CAPTURE -> sc.kind.instruction
    ScanStage.REVIEW -> "Check the details are sharp and nothing is cut off"
    ScanStage.UPLOADING -> "Storing your ${what(sc.kind)} securely…"
    ScanStage.DENIED, ScanStage.NO_CAMERA ->
        "Stored encrypted. Shared only with the operator and border control, for booked trips."
}

private fun what(k: ScanKind): String = when (k) {
    ScanKind.PASSPORT -> "passport photo page"
    ScanKind.DOCUMENT -> "document"
}

@Composable
private fun CaptureControls(engine: RentafenEngine, cam: DocumentCamera?) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The 3dp border is drawn before the 7dp padding, so the filled disc sits inset with a gap
        // inside the ring. With a null camera the tap does nothing. Results route to scanCaptured
        // or scanFailed.
        Box(
            modifier = Modifier
                .size(ScanSlots.shutter)
                .clip(CircleShape)
                .border(3.dp, V.T1, CircleShape)
                .padding(7.dp)
                .clip(CircleShape)
                .background(V.T1)
                .testTag("rentafen-scan-shutter")
                .semantics { contentDescription = "Take photo" }
                .clickable { cam?.capture({ engine.scanCaptured(it) }, { engine.scanFailed(it) }) },
        )
        // The picker also depends on the camera object, so it never shows when cam is null.
        if (cam != null && cam.canChoosePhoto) {
            // Photo picker link at the start edge of the controls.
            Box(modifier = Modifier.align(Alignment.CenterStart)) { ChooseLink(engine, cam, true) }
        }
    }
}
