/*
 * Renders the action controls for whichever ScanStage is passed in, and forwards every tap to the
 * engine or the camera. Nothing here holds state, so the screen changes only when the caller
 * supplies a new stage.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Picks the controls shown for each scan stage.
@Composable
private fun ScanBodyContent(
    engine: RentafenEngine,
    cam: DocumentCamera?,
    stage: ScanStage,
) {
    // The centered Box holds each stage's control group in the middle of the available area.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when (stage) {
            ScanStage.CAPTURE -> CaptureControls(engine, cam)
            ScanStage.REVIEW -> Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both boxes have weight 1f, so each button gets half of the row minus the 12 dp
                // gap. For example, a 360 dp row gives each button 174 dp.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    WidePill("Retake", solid = false) { engine.scanRetake() }
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    WidePill("Use photo", solid = true) {
                        engine.scanUseAsync()
                    }
                }
            }
            ScanStage.UPLOADING -> UploadProgress()
            ScanStage.DENIED -> Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // cam is nullable, so with no camera this tap does nothing.
                WidePill("Open Settings", solid = true) { cam?.openSettings() }
                ChooseLink(engine = engine, cam = cam)
            }
            ScanStage.NO_CAMERA -> Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Comparing with true treats a null camera the same as one that cannot choose
                // photos, which falls through to Close. The check also smart-casts cam so that the
                // call below needs no null check.
                if (cam?.canChoosePhoto == true) {
                    WidePill("Choose a photo", solid = true) {
                        // Both picker results are passed on together with the engine: bytes go to
                        // onPhotoBytes and failures go to onPhotoError.
                        cam.choosePhoto(
                            onPhoto = { bytes -> onPhotoBytes(engine, bytes) },
                            onError = { message -> onPhotoError(engine, message) },
                        )
                    }
                } else {
                    WidePill("Close", solid = false) { engine.closeScan() }
                }
            }
        }
    }
}
