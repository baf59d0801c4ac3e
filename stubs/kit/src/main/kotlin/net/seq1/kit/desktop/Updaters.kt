// Stand-in for the outside kit net.seq1.kit, written from the project's callers (only the members they use).
// These updaters are plain stand-ins: they fetch, download, stage and install nothing.
package net.seq1.kit.desktop

import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

/** Update settings: appcast feed, running version, feed signing key (base64 ed25519), app name, extra. */
class MacUpdaterConfig(
    val feed: String,
    val version: String,
    val publicKey: String,
    val appName: String,
    val extra: String,
)

/** Shared body of the stand-in updaters. */
abstract class StandInUpdater internal constructor(val config: MacUpdaterConfig, private val kind: String) {
    /** Checks the settings only; says READY when they hold, FAIL otherwise, and that it is a stand-in. */
    suspend fun selfTest(http: OkHttpClient): String {
        val key = runCatching { java.util.Base64.getDecoder().decode(config.publicKey) }.getOrNull()
        val problem = when {
            !config.feed.startsWith("https://") -> "feed is not https"
            config.version.toLongOrNull() == null -> "version is not a number"
            key?.size != 32 -> "public key is not 32 bytes"
            else -> null
        }
        val standIn = "$kind stand-in: settings checked; nothing fetched, downloaded or installed"
        return if (problem == null) "READY ($standIn)" else "FAIL $problem ($standIn)"
    }

    /** Nothing is ever staged, so nothing is applied. */
    fun applyStagedForTest(): String = "$kind stand-in: nothing staged, nothing applied"
}

class MacUpdater(config: MacUpdaterConfig) : StandInUpdater(config, "mac updater") {
    /** Checks for nothing and never asks for a restart. */
    fun start(scope: CoroutineScope, http: OkHttpClient, onRestart: () -> Unit): String =
        "mac updater stand-in: no update check made"
}

class AppImageUpdater(config: MacUpdaterConfig) : StandInUpdater(config, "AppImage updater") {
    /** Checks for nothing. */
    fun start(scope: CoroutineScope, http: OkHttpClient): String =
        "AppImage updater stand-in: no update check made"
}
