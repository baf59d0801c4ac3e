package ai.rentafen.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlin.random.Random

/** Builds a JSON array of the given runs. */
fun harnessArray(vararg runs: JsonObject): JsonArray = buildJsonArray { runs.forEach { add(it) } }

/** Seeded random bytes framed as a JPEG: a JFIF header at the start and the EOI marker at
 * the end. */
fun syntheticPassportJpeg(size: Int = 32 * 1024): ByteArray = ByteArray(size).also {
    // A fixed seed makes the bytes identical on every call with the same size.
    Random(20261109).nextBytes(it)
    // Overwrites the first 11 bytes, so a size below 11 throws here.
    byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 0x00, 0x10, 0x4A, 0x46, 0x49, 0x46, 0x00).copyInto(it)
    it[size - 2] = 0xFF.toByte()
    it[size - 1] = 0xD9.toByte()
}
