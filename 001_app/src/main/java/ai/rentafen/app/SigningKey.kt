package ai.rentafen.app

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Register body. user_presence is always sent as true. The attestation
    chain is passed on as-is (standard base64 per certificate) and left out
    when empty. */
@OptIn(ExperimentalEncodingApi::class)
fun registerArgs(info: DeviceKeyInfo, challenge: String): JsonObject = buildJsonObject {
    // Standard base64 alphabet with padding, unlike the url-safe decode used for challenges below.
    put("public_key", Base64.encode(info.publicKey))
    put("key_storage", info.storage)
    put("user_presence", true)
    // The challenge string is sent exactly as received, not decoded or re-encoded.
    put("challenge", challenge)
    if (info.attestation.isNotEmpty()) {
        put("attestation_chain", buildJsonArray {
            info.attestation.forEach { add(JsonPrimitive(Base64.encode(it))) }
        })
    }
}

/** Decodes the url-safe challenge, padding optional. null = not valid
    base64, never a guessed decode. */
@OptIn(ExperimentalEncodingApi::class)
fun challengeBytes(challenge: String): ByteArray? = try {
    // Accepts input with or without trailing '=' padding; any decode error yields null.
    Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL).decode(challenge)
} catch (_: Throwable) {
    null
}
