// Stand-in for the outside kit net.seq1.kit, written from the project's callers (only the members they use).
package net.seq1.kit.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

/** One problem report from the client: what, where, and which build on which device. */
data class ClientReport(
    val kind: String,
    val message: String,
    val stack: String,
    val where: String,
    val client: String = "",
    val version: String = "",
    val device: String = "",
    val atMs: Long = System.currentTimeMillis(),
) {
    companion object {
        fun serializer(): KSerializer<ClientReport> = Serializer
    }

    /** A hand-written serializer (no serialization compiler plugin in the build). */
    private object Serializer : KSerializer<ClientReport> {
        private val names = listOf("kind", "message", "stack", "where", "client", "version", "device")
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("net.seq1.kit.core.ClientReport") {
            names.forEach { element<String>(it) }
            element<Long>("at_ms")
        }

        override fun serialize(encoder: Encoder, value: ClientReport) = encoder.encodeStructure(descriptor) {
            with(value) { listOf(kind, message, stack, where, client, version, device) }
                .forEachIndexed { i, s -> encodeStringElement(descriptor, i, s) }
            encodeLongElement(descriptor, names.size, value.atMs)
        }

        override fun deserialize(decoder: Decoder): ClientReport = decoder.decodeStructure(descriptor) {
            val s = Array(names.size) { "" }
            var at = 0L
            while (true) {
                when (val i = decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    names.size -> at = decodeLongElement(descriptor, i)
                    else -> s[i] = decodeStringElement(descriptor, i)
                }
            }
            ClientReport(s[0], s[1], s[2], s[3], s[4], s[5], s[6], at)
        }
    }
}
