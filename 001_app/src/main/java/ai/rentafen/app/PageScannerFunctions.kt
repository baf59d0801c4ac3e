@file:JvmName("PageScannerKt")

package ai.rentafen.app

private fun readUint16(b: ByteArray, i: Int): Int =
    ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

/** Read a JPEG's pixel size (width to height) from its SOF marker, or null if it isn't a parseable
 *  JPEG. Used to place each page image in the assembled PDF. */
fun jpegSize(b: ByteArray): Pair<Int, Int>? {
    if (b.size < 4 || b[0] != 0xFF.toByte() || b[1] != 0xD8.toByte()) return null
    var i = 2
    while (i + 9 < b.size) {
        if (b[i] != 0xFF.toByte()) { i++; continue }
        val m = b[i + 1].toInt() and 0xFF
        if (m == 0xFF) { i++; continue }
        // Standalone markers carry no length field.
        if (m == 0xD8 || m == 0x01 || m in 0xD0..0xD7) { i += 2; continue }
        val len = readUint16(b, i + 2)
        // SOF frame markers, excluding C4, C8 and CC, which are not frame headers. Height comes
        // before width.
        if (m in 0xC0..0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
            val h = readUint16(b, i + 5)
            val w = readUint16(b, i + 7)
            return if (w > 0 && h > 0) w to h else null
        }
        if (len < 2) return null
        i += 2 + len
    }
    return null
}

/**
 * Wrap scanned JPEG pages into a single valid PDF (one A4-width portrait page per image, the JPEG
 * embedded via DCTDecode). Returns null if there are no pages or any page isn't a readable JPEG.
 */
fun pdfFromJpegs(pages: List<ByteArray>): ByteArray? {
    if (pages.isEmpty()) return null
    // The return inside map leaves pdfFromJpegs itself, so one unreadable page yields null for the
    // whole document.
    val sizes = pages.map { jpegSize(it) ?: return null }
    val out = ByteSink()
    val offsets = mutableListOf<Int>()
    fun add(t: String) { out.put(t.encodeToByteArray()) }
    fun obj(n: Int, body: () -> Unit) { offsets.add(out.size); add("$n 0 obj\n"); body(); add("\nendobj\n") }

    add("%PDF-1.4\n")
    obj(1) { add("<< /Type /Catalog /Pages 2 0 R >>") }
    obj(2) { add("<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}] >>") }
    pages.forEachIndexed { i, bytes ->
        val (w, h) = sizes[i]
        val pw = 595
        // Height keeps the aspect ratio; a 1000×1414 image gives 841.
        val ph = (pw.toDouble() * h / w).toInt().coerceAtLeast(1)
        // Each page takes three objects starting at 3 + 3i, matching the Kids list built for
        // object 2.
        val page = 3 + 3 * i
        val cont = 4 + 3 * i
        val img = 5 + 3 * i
        val content = "q $pw 0 0 $ph 0 0 cm /Im0 Do Q"
        obj(page) { add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $pw $ph] /Resources << /XObject << /Im0 $img 0 R >> >> /Contents $cont 0 R >>") }
        obj(cont) { add("<< /Length ${content.length} >>\nstream\n$content\nendstream") }
        obj(img) {
            add("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${bytes.size} >>\nstream\n")
            out.put(bytes)
            add("\nendstream")
        }
    }
    val xref = out.size
    // The extra entry is object 0, the free head of the xref list.
    val total = offsets.size + 1
    add("xref\n0 $total\n0000000000 65535 f \n")
    // Offsets were recorded in object-number order, which the xref table relies on; objects must
    // keep being emitted in that order.
    offsets.forEach { add(it.toString().padStart(10, '0') + " 00000 n \n") }
    add("trailer\n<< /Size $total /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.bytes()
}
