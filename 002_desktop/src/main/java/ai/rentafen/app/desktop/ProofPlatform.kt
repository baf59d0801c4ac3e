package ai.rentafen.app.desktop

import ai.rentafen.app.DesktopPdfSeam
import ai.rentafen.app.DictationRecorder
import ai.rentafen.app.DocumentCamera
import ai.rentafen.app.PageScanner
import ai.rentafen.app.RentafenPlatform

import java.io.File

/** The desktop [RentafenPlatform] for the full-app mock proof: everything OS-shaped delegates to the
 * real desktop implementation, PDFs go to a temp directory, and the camera is an optional proof camera.
 * [dictation] is injected so the caller picks real OS recording or the in-memory proof mic. */
class ProofPlatform(
    override val dictation: DictationRecorder,
) : RentafenPlatform by DesktopPlatform {
    /**
     * Volatile so a camera set from another thread is seen on the next read of camera.
     */
    @Volatile
    var proofCamera: ProofCamera? = null

    /** Expose the specimen-backed proof camera when a caller supplies one; otherwise there is no
     * capture surface. */
    override val camera: DocumentCamera?
        get() = proofCamera

    /**
     * Read from DesktopPlatform on each access, not cached.
     */
    override val pageScanner: PageScanner? get() = DesktopPlatform.pageScanner
    /**
     * Built once per instance; every instance writes into the same fixed folder under the JVM temp
     * directory.
     */
    override val pdf: DesktopPdfSeam = DesktopPdfSeam(File(System.getProperty("java.io.tmpdir"), "rentafen-proof-documents"))

    /**
     * Each member below forwards straight to DesktopPlatform, as the class delegation would.
     */
    override fun requestPush(onResult: (Boolean, String) -> Unit) { DesktopPlatform.requestPush(onResult) }
    override val canOpenNotificationSettings: Boolean get() = DesktopPlatform.canOpenNotificationSettings
    override fun openNotificationSettings() = DesktopPlatform.openNotificationSettings()
    override val canScanDocument: Boolean get() = camera != null
    override val canShareText: Boolean get() = DesktopPlatform.canShareText
    override fun shareText(text: String, subject: String): Boolean = DesktopPlatform.shareText(text, subject)
    override val canPickSignedCopy: Boolean get() = DesktopPlatform.canPickSignedCopy
    override fun pickSignedCopy(onFile: (ByteArray) -> Unit, onError: (String) -> Unit) = DesktopPlatform.pickSignedCopy(onFile, onError)
    override fun openLink(url: String) = DesktopPlatform.openLink(url)
    override fun openInAppTab(url: String): Boolean = DesktopPlatform.openInAppTab(url)
    override fun systemBarsDay(day: Boolean) = DesktopPlatform.systemBarsDay(day)

    /** Focus the input field once dictation finishes. */
    override val focusFieldAfterDictation: Boolean = true
}
