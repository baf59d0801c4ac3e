package ai.rentafen.app.desktop

/**
 * The desktop build identity and the key its updates are checked against.
 */
object DesktopBuild {
    /** build version. */
    const val VERSION = "977353"

    /** release public key for updates (base64). */
    const val UPDATE_PUBLIC_KEY = "uzPAFqFL3a3+k524tbSa3NmEDsksbilt7zl12zA5DRQ="
}
