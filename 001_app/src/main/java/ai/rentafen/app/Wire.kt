/*
 * Reads typed values out of kotlinx.serialization JSON objects, tidies place names, recognises
 * upload file types from their leading bytes, and holds shared limits, wire keys and image paths.
 * Each JSON accessor comes in two forms: an extension on JsonObject and a top-level function
 * taking the object and key that delegates to it. The distinct JvmName keeps the two from
 * clashing, since both compile to a static method with the same parameters. Accessors return null,
 * or an empty list for arrays, when a key is missing or holds another JSON kind, rather than
 * throwing.
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * JSON null, a non-primitive value and a blank string all give null, so callers can treat null as
 * absent; a number primitive such as 42 comes back as its text "42".
 */
internal fun JsonObject.str(k: String): String? =
    (this[k] as? JsonPrimitive)
        ?.takeIf { it !is JsonNull }
        ?.contentOrNull?.takeIf { it.isNotBlank() }

@JvmName("strOf") internal fun str(o: JsonObject, k: String): String? = o.str(k)

/**
 * Fractional numbers are truncated through toInt, so 3.7 gives 3.
 */
internal fun JsonObject.int_(k: String): Int? =
    (this[k] as? JsonPrimitive)?.let { it.intOrNull ?: it.doubleOrNull?.toInt() }

@JvmName("int_Of") internal fun int_(o: JsonObject, k: String): Int? = o.int_(k)

/**
 * Alias of int_ under a plain name; the top-level int below also goes straight to int_.
 */
internal fun JsonObject.int(k: String): Int? = this.int_(k)

@JvmName("intOf") internal fun int(o: JsonObject, k: String): Int? = o.int_(k)

internal fun JsonObject.num(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull

@JvmName("numOf") internal fun num(o: JsonObject, k: String): Double? = o.num(k)

internal fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull

@JvmName("boolOf") internal fun bool(o: JsonObject, k: String): Boolean? = o.bool(k)

internal fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject

@JvmName("objOf") internal fun obj(o: JsonObject, k: String): JsonObject? = o.obj(k)

/**
 * A missing or non-array value gives an empty list, so callers can iterate without null checks.
 */
internal fun JsonObject.arr(k: String): List<JsonElement> = (this[k] as? JsonArray) ?: emptyList()

@JvmName("arrOf") internal fun arr(o: JsonObject, k: String): List<JsonElement> = o.arr(k)

/** The non-blank strings in the array under [k] (see [JsonObject.strs] in Desk.kt). */
internal fun strs(o: JsonObject, k: String): List<String> = o.strs(k)

/**
 * Case-insensitively strips a leading airport word in one of several languages plus an optional
 * linking preposition; "Aéroport de Nice" leaves "Nice".
 */
private val PLACE_AIRPORT_PREFIX =
    Regex(
        "(?i)^(a[eé]roport|a[eé]rodrome|flughafen|aeropuerto|aeroporto)\\s+" +
            "(de la |de l'|de l’|de |du |des |d'|d’|di |del |der |von )?",
    )

/**
 * Keeps only the text before the first comma, then removes airport words and known suffixes;
 * "Paris Le Bourget Airport, France" becomes "Paris Le Bourget" and is then cut at " Le Bourget"
 * to "Paris". If nothing remains, the original input is returned unchanged.
 */
internal fun placeName(s: String): String {
    var t = s.substringBefore(",").trim()
    t = t.replace(PLACE_AIRPORT_PREFIX, "")
    // The leading "all" is dropped only when the input mentions airports; "All London airports"
    // ends as "London".
    if (Regex("(?i)\\bairports\\b").containsMatchIn(s)) t = t.replace(Regex("(?i)^all\\s+"), "")
    t = t.replace(Regex("(?i)\\b(international|airports?|aeroport|aéroport|intl\\.?)\\b"), "").trim()
    // Cut at the first listed suffix (in list order) that appears after the start.
    val cut = listOf(" Côte", " Cote", " Le Bourget", " Marco Polo")
        .firstNotNullOfOrNull { k -> t.indexOf(k).takeIf { it > 0 } }
    if (cut != null) t = t.substring(0, cut)
    t = t.trim()
    return if (t.isEmpty()) s else t
}

/** Upload magic bytes → accepted extension (jpg, png, webp, pdf). */
internal fun passportFileType(b: ByteArray): String? = when {
    b.size >= 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte() -> "jpg"
    b.size >= 4 && b[0] == 0x89.toByte() && b[1] == 0x50.toByte() && b[2] == 0x4E.toByte() && b[3] == 0x47.toByte() -> "png"
    // Needs more than 12 bytes because the second four-byte label is read from offset 8; input
    // matching no signature gives null.
    b.size > 12 && b.copyOfRange(0, 4).decodeToString() == "RIFF" &&
        b.copyOfRange(8, 12).decodeToString() == "WEBP" -> "webp"
    b.size >= 4 && b.copyOfRange(0, 4).decodeToString() == "%PDF" -> "pdf"
    else -> null
}

const val MESSAGE_MAX_CHARS = 4000

const val MAX_RATING_COMMENT = 500

/** Checklist wire keys. */
internal val CHECKLIST_KEYS = listOf("passport", "travellers", "brokerage_fee", "agreement", "flight_brief")

/**
 * Every key here also appears in CHECKLIST_KEYS.
 */
internal val WALLET_CHECKLIST_KEYS = setOf("agreement", "brokerage_fee", "flight_brief")

const val RENTAFEN_API = "https://api.charter.example"

const val MAX_HERO_BYTES = 6000000

const val HERO_SOURCE_TAIL = "tail"

const val HERO_SOURCE_DESTINATION = "destination"

internal val HERO_SOURCES = setOf(HERO_SOURCE_TAIL, HERO_SOURCE_DESTINATION)

internal val HERO_IMAGE_PATHS = listOf("/api/v1/aircraft/", "/api/v1/trip-hero/")

/** Parses server chips defensively: string entries only, trimmed,
 *  non-empty, capped in length and count. */
internal fun parseChips(raw: JsonElement?): List<String> =
    ((raw as? JsonArray) ?: emptyList())
        .mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.trim() }
        .filter { it.isNotEmpty() && it.length <= 80 }
        .take(8)

/** Pairs each server word with the matching local tap id, or "chip"
 *  when none matches; falls back to the built-in list when empty. */
internal fun chipsFromServer(
    words: List<String>,
    builtIn: List<Pair<String, String>>,
): List<Pair<String, String>> =
    if (words.isEmpty()) builtIn
    else words.map { w -> (builtIn.firstOrNull { it.second == w }?.first ?: "chip") to w }

/** Agreement states. */
internal val AGREEMENT_STATES = listOf("checking", "preparing", "ready", "being_checked", "signed")

/** Signed-copy capture ceiling on the number of files. */
internal const val SIGNED_COPY_MAX_FILES = 12

/** Signed-copy capture size limits; a page under the minimum can't be a scan. */
internal const val SIGNED_COPY_MAX_BYTES = 10 * 1024 * 1024
internal const val SIGNED_PAGE_MIN_BYTES = 20 * 1024

/**
 * Passport uploads must be between 20 KiB and 10 MiB, the same bounds as signed-copy pages.
 */
const val PASSPORT_MIN_BYTES = 20 * 1024

const val PASSPORT_MAX_BYTES = 10 * 1024 * 1024

const val CHIP_MAX_CHARS = 80

const val CHIP_MAX_COUNT = 8

const val RATING_COMMENT_MAX = 1000


/**
 * Ordered from lowest to highest, so index 0 is "Poor" and index 4 is "Excellent".
 */
internal val RATING_LABELS = listOf("Poor", "Fair", "Good", "Very good", "Excellent")
