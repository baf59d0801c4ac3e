/*
 * Checks the shell's back behaviour at the engine level and the choice of layout from the window
 * width. The first test stacks three layers and closes them one per back. The second renders
 * RentafenApp in a headless desktop Compose scene and waits until the engine's state shows the
 * three-pane layout. That test needs Kit installed with a desktop host before any content is set.
 */
package ai.rentafen.app

import ai.rentafen.app.desktop.DesktopRentafenHost
import ai.rentafen.app.desktop.ProofMic
import ai.rentafen.app.desktop.ProofPlatform
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runDesktopComposeUiTest
import kotlinx.coroutines.runBlocking
import net.seq1.kit.ui.Kit
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** A23 back closes the top layer; layouts by window width. */
class ShellTest {
    @Test
    fun `A23 back closes the top layer, one at a time`() = runBlocking {
        AppUnderTest().use { app ->
            val e = app.signedIn().engine
            // The layers open in this order: flight status, then the agent sheet, then the account
            // sheet. Each back should peel off the most recent one.
            e.openFlightStatusAsync()
            e.openAgent()
            e.openAccountSheet(AccountSheet.NAME)
            assertEquals(BackLayer.ACCOUNT_SHEET, e.state.value.topLayer())
            // The first back closes only the account sheet, leaving the agent sheet open beneath
            // it.
            assertTrue(e.closeTopLayer())
            assertTrue(e.state.value.sheetOpen && e.state.value.accountSheet == null)
            assertTrue(e.closeTopLayer())
            assertFalse(e.state.value.sheetOpen)
            // The third back closes flight status, the last layer.
            assertTrue(e.closeTopLayer())
            assertFalse(e.state.value.statusOpen)
            // Nothing left: back is not taken.
            assertFalse(e.closeTopLayer())
            // In the three-pane layout the agent is a pane, not a layer.
            e.setLayout(WideLayout.THREE)
            e.openAgent()
            assertNull(e.state.value.topLayer())
        }
    }

    // Escape reaches BackHandler only through the Swing window's scene (ComposeSceneMediator), which the
    // headless test scene does not have, so back is tested above at the engine level.
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `A23 a wide window gives the three-pane layout`() {
        // RentafenApp runs against the installed Kit host, so a host backed by a temporary
        // directory is installed before rendering.
        Kit.install(DesktopRentafenHost(Files.createTempDirectory("rentafen-shell").toFile()))
        AppUnderTest().use { app ->
            runBlocking { app.signedIn() }
            // A 1400 × 900 scene. The layout is read from the engine's state rather than the UI
            // tree, polling for up to 5 seconds.
            runDesktopComposeUiTest(1400, 900) {
                setContent { RentafenApp(app.engine, ProofPlatform(ProofMic())) }
                waitUntil(timeoutMillis = 5_000) { app.engine.state.value.layout == WideLayout.THREE }
            }
        }
    }
}
