// Stand-in for the outside kit net.seq1.kit, written from the project's callers (only the members they use).
package net.seq1.kit.ui

import java.io.File
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

/** A small persistent key/value store (one per name, see [KitHost.prefs]). */
interface KeyValueStore {
    fun getBoolean(key: String, default: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun getString(key: String): String?
    fun putString(key: String, value: String)
}

enum class Haptic { Confirm }

/** What the platform gives the kit: storage, network, clipboard, browser, log. */
interface KitHost {
    val storageDir: File
    val clientName: String
    val appVersion: String
    val deviceDescription: String
    val productName: String
    val debug: Boolean
    val http: OkHttpClient
    val appScope: CoroutineScope
    fun prefs(name: String): KeyValueStore
    fun haptic(kind: Haptic)
    fun copyToClipboard(text: String)
    fun openUrl(url: String)
    fun log(tag: String, message: String)
    fun windowDescription(): String
    fun msSinceProcessStart(): Long
}

/** The process-wide host. Reading [host] before [install] throws. */
object Kit {
    @Volatile private var current: KitHost? = null

    val installed: Boolean get() = current != null

    val host: KitHost get() = current ?: throw IllegalStateException("Kit.install(host) has not been called")

    fun install(host: KitHost) { current = host }
}
