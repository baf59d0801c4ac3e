package ai.rentafen.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import net.seq1.kit.ui.AccountThemeRemote
import net.seq1.kit.ui.ThemeMode

/**
 * Bindings for the kit's synced-appearance seam, backed by the
 * `get_my_preferences` / `set_preference` tools.
 *
 * Two preference keys cross the wire. `appearance` holds the theme; its
 * absence means no answer (the device keeps its own). `appearance_warmth`
 * holds the warmth saved with that theme; each warmth save writes it
 * explicitly, with the `"default"` sentinel standing for no saved warmth.
 */
class AppearanceRemote(
    private val api: RentafenApi,
    private val session: Session,
    private val onUnauthorised: () -> Unit,
) : AccountThemeRemote {

    /** Reads `get_my_preferences` and extracts the `appearance` theme and its warmth. */
    override suspend fun get(): AccountThemeRemote.Answer? {
        val r = api.tool("get_my_preferences", JsonObject(emptyMap()), session)
        // An expired session triggers the callback and yields null (no answer at all), unlike
        // None, which is a real empty answer.
        if (r.unauthorised) {
            onUnauthorised()
            return null
        }
        if (!r.ok) return null
        val prefs = obj(r.result, "preferences")
        val raw = prefs?.str("appearance")
        // A missing or unrecognised `appearance` value gives None, so the device keeps its own
        // theme.
        val mode = ThemeMode.fromWire(raw)
            ?: return AccountThemeRemote.Answer.None
        // Unparseable text, including the `"default"` sentinel, and values outside 0..1 all read
        // as no saved warmth.
        val warmth = prefs?.str("appearance_warmth")
            ?.toFloatOrNull()
            ?.takeIf { it in 0f..1f }
        return AccountThemeRemote.Answer.Chosen(mode, warmth, explicit = true)
    }

    /** Saves `appearance` via `set_preference` with the mode's wire name. */
    override suspend fun put(mode: ThemeMode?): Boolean =
        if (mode != null) save("appearance", mode.wire) else false

    /** Saves the theme, then its warmth rounded to two decimals; `null`
     *  warmth writes the `"default"` sentinel explicitly. */
    suspend fun putWarmth(mode: ThemeMode, warmth: Float?): Boolean {
        // The theme is written first; if that fails, the warmth is never written.
        if (!save("appearance", mode.wire)) return false
        // Rounds to two decimals, e.g. 0.456 → round(45.6) = 46 → 0.46 → "0.46".
        val value = warmth?.let { (kotlin.math.round(it * 100f) / 100.0).toString() }
            ?: "default"
        return save("appearance_warmth", value)
    }

    private suspend fun save(key: String, value: String): Boolean {
        val r = api.tool(
            "set_preference",
            buildJsonObject { put("key", key); put("value", value) },
            session,
        )
        if (r.unauthorised) onUnauthorised()
        return r.ok
    }
}
