// Stand-in for the outside kit net.seq1.kit, written from the project's callers (only the members they use).
package net.seq1.kit.desktop

/** The app's name and the environment variable that overrides its home; the OS family. */
object DesktopPaths {
    @Volatile var appName: String = "app"
        private set
    @Volatile var homeEnv: String? = null
        private set

    val isMac: Boolean = System.getProperty("os.name").orEmpty().lowercase().startsWith("mac")

    fun configure(appName: String, homeEnv: String) {
        this.appName = appName
        this.homeEnv = homeEnv
    }
}
