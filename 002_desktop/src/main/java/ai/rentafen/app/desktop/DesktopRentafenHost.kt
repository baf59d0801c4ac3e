/*
 * Connects the shared kit to the desktop JVM. It identifies the client, holds one HTTP client and
 * a background coroutine scope, keeps prefs as files under storageDir/prefs, and sends clipboard
 * and browser requests through AWT. Logs go to stderr. The companion resolves the home directory
 * and API base from environment variables, falling back to fixed defaults.
 */
package ai.rentafen.app.desktop

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import net.seq1.kit.ui.Haptic
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.KitHost

import okhttp3.OkHttpClient

/**
 * The Desktop [KitHost]. Features the OS has no concept of (such as haptics) are no-ops.
 */
class DesktopRentafenHost(override val storageDir: File) : KitHost {

    override val clientName = "rentafen-app-desktop"
    override val appVersion = "0.1.0"
    /**
     * Built from JVM system properties, for example "Linux amd64".
     */
    override val deviceDescription = "${System.getProperty("os.name")} ${System.getProperty("os.arch")}"
    override val productName = "Rentafen"
    override val debug = true

    override val http: OkHttpClient = OkHttpClient()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     */
    override val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Each call creates a new FilePrefs for the given name, and all of them share the prefs
     * subdirectory.
     */
    override fun prefs(name: String): KeyValueStore =
        net.seq1.kit.desktop.FilePrefs(name, File(storageDir, "prefs"))

    override fun haptic(kind: Haptic) = Unit

    override fun copyToClipboard(text: String) {
        // Any failure here, such as a headless JVM, is swallowed, and the caller gets no signal.
        runCatching {
            java.awt.Toolkit.getDefaultToolkit().systemClipboard
                .setContents(java.awt.datatransfer.StringSelection(text), null)
        }
    }

    override fun openUrl(url: String) {
        // A malformed URI or an unsupported Desktop API is also swallowed silently.
        runCatching { java.awt.Desktop.getDesktop().browse(java.net.URI(url)) }
    }

    override fun log(tag: String, message: String) = System.err.println("[$tag] $message")

    override fun windowDescription() = "desktop"

    /**
     * Milliseconds since the JVM started, taken from the runtime MXBean.
     */
    override fun msSinceProcessStart(): Long =
        java.lang.management.ManagementFactory.getRuntimeMXBean().uptime

    companion object {
        /** RENTAFEN_APP_HOME overrides the default home directory. */
        fun home(sub: String? = null): File {
            // Without RENTAFEN_APP_HOME the root is ~/.rentafen-app.
            val root = System.getenv("RENTAFEN_APP_HOME")?.let(::File)
                ?: File(System.getProperty("user.home"), ".rentafen-app")
            val dir = if (sub != null) File(root, sub) else root
            // mkdirs creates any missing parents, and its result is not checked; home("logs")
            // gives ~/.rentafen-app/logs when the variable is unset.
            dir.mkdirs()
            return dir
        }

        /**
         * A blank RENTAFEN_API counts as unset.
         */
        fun apiBase(): String = System.getenv("RENTAFEN_API")?.takeIf { it.isNotBlank() }
            ?: "https://api.backend.example"
    }
}
