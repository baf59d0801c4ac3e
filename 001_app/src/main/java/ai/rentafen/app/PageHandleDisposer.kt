package ai.rentafen.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

// Closes the PDF handle when the effect leaves composition; failures are ignored.
public class PageHandleDisposer(
    private val scope: DisposableEffectScope,
    private val handle: PdfHandle?,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null handle nothing is closed, and disposal itself never throws.
        runCatching { handle?.close() }
    }
}
