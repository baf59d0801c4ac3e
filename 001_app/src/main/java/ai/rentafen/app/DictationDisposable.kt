package ai.rentafen.app

import androidx.compose.runtime.DisposableEffectResult

/** Cancels any running dictation when the field leaves composition. */
private class DictationDisposable(private val dict: ai.rentafen.app.DictationController?) :
    DisposableEffectResult { override fun dispose() {
        // A null controller means no dictation was set up, so nothing is cancelled.
        dict?.cancel()
    } }
