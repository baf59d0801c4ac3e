/*
 * Provides the desktop platform layer: it supplies desktop PDF and dictation objects, passes most
 * actions to the interface's defaults, reports push permission as granted at once, and lets the
 * user pick a signed copy through an AWT file dialog.
 */
package ai.rentafen.app.desktop

import ai.rentafen.app.DesktopPdfSeam
import ai.rentafen.app.RentafenPlatform

object DesktopPlatform : RentafenPlatform {
    override val pdf = DesktopPdfSeam()
    override val dictation = DesktopDictation()
    override fun shareText(text: String, subject: String): Boolean = super.shareText(text, subject)
    override fun openLink(url: String) = super.openLink(url)
    override fun openInAppTab(url: String): Boolean = super.openInAppTab(url)
    override fun systemBarsDay(day: Boolean) = super.systemBarsDay(day)

    /**
     * The callback runs synchronously with true and an empty string, so no permission prompt is
     * ever shown.
     */
    override fun requestPush(onResult: (Boolean, String) -> Unit) = onResult(true, "")
    override fun openNotificationSettings() = super.openNotificationSettings()
    override val canOpenNotificationSettings: Boolean get() = super.canOpenNotificationSettings

    /**
     * Evaluated once when the object is initialised; a headless JVM cannot show the file dialog.
     */
    override val canPickSignedCopy: Boolean = !java.awt.GraphicsEnvironment.isHeadless()
    override fun pickSignedCopy(
        onFile: (ByteArray) -> Unit,
        onError: (String) -> Unit,
    ) {
        // The dialog and both callbacks run on the AWT event thread, not on the caller's thread.
        java.awt.EventQueue.invokeLater {
            val d = java.awt.FileDialog(null as? java.awt.Frame, "Add your signed copy", java.awt.FileDialog.LOAD)
            d.filenameFilter = java.io.FilenameFilter { _, n ->
                val low = n.lowercase()
                // Matching is case-insensitive, so "Lease.PDF" becomes "lease.pdf" and passes.
                low.endsWith(".pdf") || low.endsWith(".jpg") || low.endsWith(".jpeg") ||
                    low.endsWith(".png") || low.endsWith(".webp")
            }
            d.isVisible = true
            // A null file means the dialog was cancelled, and then neither callback fires.
            val file = d.file ?: return@invokeLater
            val picked = java.io.File(d.directory, file)
            // The whole file is read into memory, and any read failure becomes null, which leads
            // to onError.
            val bytes = runCatching { picked.readBytes() }.getOrNull()
            if (bytes != null) onFile(bytes) else onError("That file could not be read.")
        }
    }
    override val focusFieldAfterDictation: Boolean = true
}
