package ai.rentafen.app

import net.seq1.kit.ui.Kit

/**
 * The per-device seams the app needs that can't live in pure shared code:
 * a push permission prompt, the share sheet, opening links, document capture
 * and dictation. Each platform implements it and the app reaches them through
 * one handle; the defaults describe a platform that offers none of them.
 */
interface RentafenPlatform {
    /**
     * Prompt for push permission. [onResult] carries whether it was granted
     * and the accompanying text. Returns before the user answers.
     */
    fun requestPush(onResult: (granted: Boolean, token: String) -> Unit)

    /** True when the OS will open this app's notification settings on request. */
    val canOpenNotificationSettings: Boolean get() = false

    /** Open this app's page in the system notification settings. No-op by default. */
    fun openNotificationSettings() {}

    /**
     * The platform document camera, or null where there isn't one. See
     * [DocumentCamera].
     */
    val camera: DocumentCamera? get() = null

    /** Whether this platform can scan a document at all: true when a [camera] exists. */
    val canScanDocument: Boolean get() = camera != null

    /** The multi-page scan seam, or null where it's not wired. */
    val pageScanner: PageScanner? get() = null

    /** The PDF page provider, or null. See [PdfSeam]. */
    val pdf: PdfSeam? get() = null

    /** Whether the platform can share plain text. */
    val canShareText: Boolean get() = false

    /**
     * Share plain text. Returns whether the platform produced the share sheet;
     * the default reports it unhandled.
     */
    fun shareText(text: String, subject: String): Boolean = false

    /**
     * Open [url]. The default routes through the kit layer's shared browser
     * opener and ignores any failure there.
     */
    fun openLink(url: String) {
        // Links withheld by the end-to-end harness are never opened.
        if (RentafenE2e.withholdLink(url)) return
        // runCatching swallows any exception from the kit opener, so a failing link never reaches
        // the caller.
        runCatching { Kit.host.openUrl(url) }
    }

    /**
     * Open [url] in an in-app tab and report whether one really opened. The
     * default opens it through [openLink] and reports false.
     */
    fun openInAppTab(url: String): Boolean {
        // This default hands the link to the ordinary opener, so the page may still open outside
        // the app.
        openLink(url)
        // False means no in-app tab opened, even though the link was already passed on; callers
        // must not open it a second time.
        return false
    }

    /** The dictation seam (the composer's mic), or null where there is none. See [DictationRecorder]. */
    val dictation: DictationRecorder? get() = null

    /** Whether the chat composer's field should take focus after dictation. Off by default. */
    val focusFieldAfterDictation: Boolean get() = false

    /**
     * Pick the signed copy from the document picker; [onFile] receives its bytes.
     * The default reports that it is unavailable through [onError].
     */
    fun pickSignedCopy(onFile: (ByteArray) -> Unit, onError: (String) -> Unit) {
        // The error is reported before this returns, and onFile is never called.
        onError("not available on this device")
    }
    /**
     * Override this together with pickSignedCopy; the default picker can only report an error.
     */
    val canPickSignedCopy: Boolean get() = false

    /** Set the system bars for the day (light) or night theme. No-op by default. */
    fun systemBarsDay(day: Boolean) {}

}
