package ai.rentafen.app

import androidx.compose.runtime.DisposableEffectResult

/** Cancels the dictation controller, if there is one, when the effect is disposed. */
class DictationCancelOnDispose(private val dict: DictationController?) : DisposableEffectResult { override fun dispose() { dict?.cancel() } }
