// Stand-in for the outside kit net.seq1.kit, written from the project's callers (only the members they use).
package net.seq1.kit.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

enum class ThemeMode(val wire: String, val label: String) {
    DAY("day", "Day"),
    NIGHT("night", "Night"),
    BLUE("blue", "Blue light");

    companion object {
        /** The mode for a wire name; null for a missing or unknown one. */
        fun fromWire(raw: String?): ThemeMode? = entries.firstOrNull { it.wire == raw?.trim()?.lowercase() }
    }
}

/** The process-wide theme choice (null: none saved), kept in the store given to [load]. */
object ConsoleTheme {
    private const val KEY = "console_theme"
    private val _choice = MutableStateFlow<ThemeMode?>(null)
    val choice: StateFlow<ThemeMode?> = _choice.asStateFlow()
    @Volatile private var store: KeyValueStore? = null
    /** A choice made here that the account has not taken yet (see [AccountTheme.sync]). */
    @Volatile internal var unsynced = false

    fun load(prefs: KeyValueStore) {
        store = prefs
        _choice.value = ThemeMode.fromWire(prefs.getString(KEY))
    }

    fun set(mode: ThemeMode) {
        unsynced = true
        adopt(mode)
    }

    internal fun adopt(mode: ThemeMode) {
        _choice.value = mode
        store?.putString(KEY, mode.wire)
    }
}

/** The current mode (night when none is chosen); recomposes on change. */
@Composable
fun consoleThemeMode(): ThemeMode = ConsoleTheme.choice.collectAsState().value ?: ThemeMode.NIGHT

/** Tells [window] whether the system bars sit over a day field, whenever the mode changes. */
@Composable
fun ProvideConsolePalette(window: (Boolean) -> Unit, content: @Composable () -> Unit) {
    val mode = consoleThemeMode()
    LaunchedEffect(mode) { window(mode == ThemeMode.DAY) }
    content()
}

/** The account's side of the theme choice. */
interface AccountThemeRemote {
    /** null: no answer (offline, signed out). */
    suspend fun get(): Answer?
    suspend fun put(mode: ThemeMode?): Boolean

    sealed class Answer {
        /** The account holds no choice. */
        object None : Answer()
        class Chosen(val mode: ThemeMode, val warmth: Float?, val explicit: Boolean) : Answer()
    }
}

object AccountTheme {
    /**
     * Reconciles [ConsoleTheme] with the account: a choice made here since the last sync is put;
     * otherwise the account's choice is adopted, or the local one put when the account has none.
     * Returns whether the two agree afterwards.
     */
    suspend fun sync(remote: AccountThemeRemote): Boolean {
        val local = ConsoleTheme.choice.value
        if (local != null && ConsoleTheme.unsynced) {
            return remote.put(local).also { if (it) ConsoleTheme.unsynced = false }
        }
        return when (val a = remote.get()) {
            null -> false
            is AccountThemeRemote.Answer.Chosen -> { ConsoleTheme.adopt(a.mode); true }
            AccountThemeRemote.Answer.None -> local == null || remote.put(local)
        }
    }
}
