package ai.rentafen.app.desktop

import ai.rentafen.app.DictationRecorder
import ai.rentafen.app.Wav

/** The in-memory mic — the dictation seam without an OS recorder. While live, the reported
 * amplitude breathes on a sine wave; stop hands back silent WAV audio. */
class ProofMic : DictationRecorder {
    override val available = true
    @Volatile
    private var live = false
    override fun start(
        onLevel: (Float) -> Unit,
        onReady: (Boolean) -> Unit,
    ) {
        // Volatile, so clearing it in stop or cancel ends the driver loop within one 50 ms sleep.
        live = true
        val driver =
            Thread({
                var i = 0
                while (live) {
                    onLevel(
                        (0.5 + 0.45 * kotlin.math.sin(i / 3.0)).toFloat(),
                    ) // a gentle breath
                    i++
                    Thread.sleep(50)
                }
            }, "proof-mic")
        // Daemon, so a driver left running never keeps the JVM alive.
        driver.isDaemon = true
        driver.start()
        // Ready is reported at once, on the caller's thread.
        onReady(true)
    }

    override fun stop(onAudio: (ByteArray?) -> Unit) {
        live = false
        onAudio(Wav.wrap(ByteArray(16_000 * 2))) // a silent second
    }

    override fun cancel() {
        live = false
    }
}
