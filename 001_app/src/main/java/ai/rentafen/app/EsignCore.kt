/*
 * Helpers for an e-signature flow that hold no mutable state: stage position, refusal and result
 * headlines, UTC timestamp text, a hand-written SHA-256, and a PNG encoder for the drawn
 * signature. Signature data flows from stroke lists through inkRgba, which stamps round dots with
 * inkDot, then through encodePng. That function lays out filtered scanlines, compresses them with
 * zlib (using Bits and litlen), and wraps the result in CRC-checked chunks gathered in Bytes.
 * inkPixels runs the same rasterization to count inked pixels. The CRC and K256 tables are built
 * once at top level, and every Bytes and Bits object belongs to a single call.
 */
package ai.rentafen.app

import net.seq1.kit.ui.Kit

val ESIGN_DONE_STATUSES = setOf("signed", "released", "disputed")

/**
 * Maps the four named stages to positions 0 to 3 and gives -1 for any other stage, so the caller
 * gets a sentinel instead of an exception.
 */
internal fun esignStepIndex(stage: EsignStage): Int = when (stage) {
    EsignStage.READ -> 0
    EsignStage.CONSENT -> 1
    EsignStage.SIGN -> 2
    EsignStage.RESULT -> 3
    else -> -1
}

/** Pure gate check for the typed-name field — min 2 letters, at most 120 chars. */
internal fun nameOk(name: String): Boolean = name.trim().count { it.isLetter() } >= 2 && name.trim().length <= 120

/** The headline over a refusal card. */
internal fun esignRefusalTitle(reason: String?): String = when (reason) {
    "offline" -> "No connection"
    "no_screen_lock" -> "Set a screen lock to sign here"
    "changed" -> "Open it again"
    "not_open" -> "Not ready to sign yet"
    "already_signed" -> "Already done in the app"
    else -> "Sign on paper instead"
}

/** The result-card headline by final status. */
internal fun esignResultTitle(status: String?): String = if (status == "disputed") "Stopped" else "Being checked"

/**
 * Screen-lock explanation, kept as one constant string built by concatenation.
 */
internal const val NO_SCREEN_LOCK_LINE =
    "To sign here, this phone needs a screen lock (a PIN, pattern, password or passcode). " +
        "Set one in the phone's settings and open this again, or choose the paper copy."

internal val ESIGN_PAPER_REASONS = setOf(
    "seal_unavailable", "not_live", "not_this_route",
    "not_open", "no_signature_block", "unreadable_pdf", "already_signed", "no_email",
)

/**
 * The canvas size shared by inkRgba, inkDot and signaturePng; the RGBA buffer is 600 × 200 × 4 =
 * 480,000 bytes.
 */
internal const val ESIGN_PNG_W = 600
internal const val ESIGN_PNG_H = 200

internal const val ESIGN_MIN_INK = 600

/** ISO-8601 UTC timestamp, e.g. 1970-01-01T00:00:00Z. */
internal fun payloadTime(epochMs: Long): String {
    // Zero-pads to two digits, so 7 becomes "07".
    fun p2(n: Int): String = n.toString().padStart(2, '0')
    // floorDiv and floorMod keep sod in 0..86399 for times before 1970; -1 ms gives days = -1 and
    // sod = 86399, which formats as 1969-12-31T23:59:59Z.
    val total = EMath.floorDiv(epochMs, 1000L)
    val days = EMath.floorDiv(total, 86400L)
    val sod = EMath.floorMod(total, 86400L).toInt()
    // civil-from-days
    val z = days + 719468
    // Trace for epochMs = 0: z = 719468, era = 4, doe = 135080, yoe = 369, doy = 306, mp = 10, d =
    // 1, m = 1, y = 369 + 1600 + 1 = 1970.
    val era = EMath.floorDiv(z, 146097L)
    val doe = z - era * 146097
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    val mp = (5 * doy + 2) / 153
    val d = (doy - (153 * mp + 2) / 5 + 1).toInt()
    val m = (if (mp < 10) mp + 3 else mp - 9).toInt()
    val y = yoe + era * 400 + (if (m <= 2) 1 else 0)
    return "${y.toString().padStart(4, '0')}-${p2(m)}-${p2(d)}" +
        "T${p2(sod / 3600)}:${p2(sod / 60 % 60)}:${p2(sod % 60)}Z"
}

// --- SHA-256 -------------------------------------------------------------------------------

private val K256 = intArrayOf(
    1116352408, 1899447441, -1245643825, -373957723, 961987163, 1508970993, -1841331548,
    -1424204075, -670586216, 310598401, 607225278, 1426881987, 1925078388, -2132889090,
    -1680079193, -1046744716, -459576895, -272742522, 264347078, 604807628, 770255983,
    1249150122, 1555081692, 1996064986, -1740746414, -1473132947, -1341970488, -1084653625,
    -958395405, -710438585, 113926993, 338241895, 666307205, 773529912, 1294757372,
    1396182291, 1695183700, 1986661051, -2117940946, -1838011259, -1564481375,
    -1474664885, -1035236496, -949202525, -778901479, -694614492, -200395387, 275423344,
    430227734, 506948616, 659060556, 883997877, 958139571, 1322822218, 1537002063,
    1747873779, 1955562222, 2024104815, -2067236844, -1933114872, -1866530822,
    -1538233109, -1090935817, -965641998,
)

/** Lowercase hex SHA-256 of [data]. */
internal fun sha256Hex(data: ByteArray): String {
    val h = intArrayOf(
        1779033703, -1150833019, 1013904242, -1521486534,
        1359893119, -1694144372, 528734635, 1541459225,
    )
    val bitLen = data.size.toLong() * 8
    // Leaves room for the 0x80 marker and the 8-byte length, rounded up to 64-byte blocks; 55
    // bytes fit in one block, while 56 bytes need two.
    val padded = ByteArray(((data.size + 9 + 63) / 64) * 64)
    data.copyInto(padded)
    // The bytes between this marker and the length stay zero because a new ByteArray is
    // zero-filled.
    padded[data.size] = 0x80.toByte()
    // Writes the bit length big-endian into the last eight bytes.
    for (i in 0 until 8) padded[padded.size - 1 - i] = (bitLen ushr (8 * i)).toByte()
    val w = IntArray(64)
    var b = 0
    while (b < padded.size) {
        for (i in 0 until 16) {
            // The mask with 0xff stops sign extension of negative bytes before they are packed
            // into a big-endian word.
            w[i] = ((padded[b + 4 * i].toInt() and 0xff) shl 24) or
                ((padded[b + 4 * i + 1].toInt() and 0xff) shl 16) or
                ((padded[b + 4 * i + 2].toInt() and 0xff) shl 8) or
                (padded[b + 4 * i + 3].toInt() and 0xff)
        }
        for (i in 16 until 64) {
            val s0 = Integer.rotateRight(w[i - 15], 7) xor Integer.rotateRight(w[i - 15], 18) xor (w[i - 15] ushr 3)
            val s1 = Integer.rotateRight(w[i - 2], 17) xor Integer.rotateRight(w[i - 2], 19) xor (w[i - 2] ushr 10)
            // Int addition wraps modulo 2^32, which is the arithmetic SHA-256 needs, so no masking
            // is required.
            w[i] = w[i - 16] + s0 + w[i - 7] + s1
        }
        var a = h[0]; var bb = h[1]; var c = h[2]; var d = h[3]
        var e = h[4]; var f = h[5]; var g = h[6]; var hh = h[7]
        for (i in 0 until 64) {
            val s1 = Integer.rotateRight(e, 6) xor Integer.rotateRight(e, 11) xor Integer.rotateRight(e, 25)
            val t1 = hh + s1 + ((e and f) xor (e.inv() and g)) + K256[i] + w[i]
            val s0 = Integer.rotateRight(a, 2) xor Integer.rotateRight(a, 13) xor Integer.rotateRight(a, 22)
            val t2 = s0 + ((a and bb) xor (a and c) xor (bb and c))
            // Rotates the eight working words in one step; the order of these assignments matters
            // because each one reads the old value of its neighbour.
            hh = g; g = f; f = e; e = d + t1; d = c; c = bb; bb = a; a = t1 + t2
        }
        h[0] += a; h[1] += bb; h[2] += c; h[3] += d
        h[4] += e; h[5] += f; h[6] += g; h[7] += hh
        b += 64
    }
    // toUInt makes negative words print as unsigned hex, and padding to 8 gives a 64-character
    // digest.
    return h.joinToString("") { (it.toUInt().toString(16)).padStart(8, '0') }
}

// --- the signature PNG, encoded by hand ----------------------------------------------------

private const val INK_R = 0x12; private const val INK_G = 0x16; private const val INK_B = 0x26
private const val PEN_RADIUS = 3.2f

/**
 * The ink as a 600×200 RGBA buffer, dot by dot: each segment is cut into short restamps
 * of a round pen. Row-major RGBA, transparent where no pen crossed.
 */
internal fun inkRgba(strokes: List<List<InkPoint>>): ByteArray {
    val px = ByteArray(ESIGN_PNG_W * ESIGN_PNG_H * 4)
    for (stroke in strokes) {
        if (stroke.isEmpty()) continue
        var prev = stroke[0]
        // Points are scaled by the canvas size, so x = 0.5 lands at pixel 300 across; a
        // single-point stroke still leaves one dot.
        inkDot(px, prev.x * ESIGN_PNG_W, prev.y * ESIGN_PNG_H)
        for (p in stroke.drop(1)) {
            val ax = prev.x * ESIGN_PNG_W; val ay = prev.y * ESIGN_PNG_H
            val bx = p.x * ESIGN_PNG_W; val by = p.y * ESIGN_PNG_H
            val len = kotlin.math.sqrt(((bx - ax) * (bx - ax) + (by - ay) * (by - ay)).toDouble()).toFloat()
            // Dots are about 0.75 px apart under a 3.2 px pen radius, so the line has no gaps; a
            // 30 px segment gives 40 dots, and a zero-length one is clamped to 1.
            val steps = (len / 0.75f).toInt().coerceAtLeast(1)
            for (i in 1..steps) {
                val t = i.toFloat() / steps
                inkDot(px, ax + (bx - ax) * t, ay + (by - ay) * t)
            }
            prev = p
        }
    }
    return px
}

/** The number of inked pixels the strokes render to; 0 when there are no strokes. */
internal fun inkPixels(strokes: List<List<InkPoint>>): Int =
    if (strokes.isEmpty()) 0 else inkRgba(strokes).let { px ->
        (3 until px.size step 4).count { px[it] != 0.toByte() }
    }

/** The signature PNG bytes. */
internal fun signaturePng(strokes: List<List<InkPoint>>): ByteArray =
    encodePng(inkRgba(strokes), ESIGN_PNG_W, ESIGN_PNG_H)

/** RGBA8 → PNG, one IDAT. */
internal fun encodePng(rgba: ByteArray, w: Int, h: Int): ByteArray {
    // Each row is 1 + 600 × 4 = 2401 bytes, and the filter byte is left at zero by the zero-filled
    // array.
    val raw = ByteArray(h * (1 + w * 4)) // every scanline leads with filter byte 0
    for (y in 0 until h) rgba.copyInto(raw, y * (1 + w * 4) + 1, y * w * 4, (y + 1) * w * 4)
    val out = Bytes()
    out.add(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
    val ihdr = Bytes().run {
        be32(w); be32(h)
        add(byteArrayOf(8, 6, 0, 0, 0)) // depth 8, RGBA, deflate, filter method 0, no interlace
        toArray()
    }
    chunk(out, "IHDR", ihdr)
    chunk(out, "IDAT", zlib(raw))
    chunk(out, "IEND", ByteArray(0))
    return out.toArray()
}

/**
 * Fills every pixel whose centre lies within the pen radius with opaque ink; overlapping dots
 * write identical values, so stamping order is irrelevant.
 */
private fun inkDot(px: ByteArray, cx: Float, cy: Float) {
    val r = PEN_RADIUS
    // Clamping keeps indices inside the buffer; a dot wholly off the canvas gives an empty range
    // and draws nothing.
    val x0 = (cx - r).toInt().coerceAtLeast(0)
    val x1 = (cx + r).toInt().coerceAtMost(ESIGN_PNG_W - 1)
    val y0 = (cy - r).toInt().coerceAtLeast(0)
    val y1 = (cy + r).toInt().coerceAtMost(ESIGN_PNG_H - 1)
    for (y in y0..y1) for (x in x0..x1) {
        val dx = x + 0.5f - cx; val dy = y + 0.5f - cy
        if (dx * dx + dy * dy > r * r) continue
        val i = (y * ESIGN_PNG_W + x) * 4
        px[i] = INK_R.toByte(); px[i + 1] = INK_G.toByte(); px[i + 2] = INK_B.toByte()
        px[i + 3] = 0xFF.toByte()
    }
}

private val CRC: IntArray = IntArray(256) { n ->
    var c = n
    // Eight shift-and-xor rounds per entry give the byte-wise CRC-32 lookup table that PNG chunks
    // need.
    repeat(8) { c = if (c and 1 != 0) (0xEDB88320.toInt() xor (c ushr 1)) else (c ushr 1) }
    c
}

private fun crc32(type: ByteArray, data: ByteArray): Int {
    // The register starts at all ones and is inverted at the end; feeding the type and then the
    // data equals one CRC over both.
    var c = -1
    for (b in type) c = CRC[(c xor b.toInt()) and 0xff] xor (c ushr 8)
    for (b in data) c = CRC[(c xor b.toInt()) and 0xff] xor (c ushr 8)
    return c.inv()
}

private fun chunk(out: Bytes, type: String, data: ByteArray) {
    val t = type.encodeToByteArray()
    // PNG chunk layout: big-endian data length, type, data, then CRC over type and data only.
    out.be32(data.size); out.add(t); out.add(data); out.be32(crc32(t, data))
}

/**
 * Deflate length table: entry c is symbol 257 + c, and LEN_EXTRA gives how many extra bits follow.
 */
private val LEN_BASE = intArrayOf(3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258)
private val LEN_EXTRA = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0)

private fun litlen(bits: Bits, v: Int) = when {
    // Fixed-Huffman ranges: literal 0 is code 48 in 8 bits, literal 144 is 400 in 9 bits, and
    // end-of-block 256 is 0 in 7 bits.
    v <= 143 -> bits.code(48 + v, 8)
    v <= 255 -> bits.code(400 + v - 144, 9)
    v <= 279 -> bits.code(v - 256, 7)
    else -> bits.code(192 + v - 280, 8)
}

/**
 * A real zlib stream — literals AND length/distance matches — with ONE fixed-Huffman block.
 * Matches are tried at distance 1 (a repeated byte) and 4 (the previous pixel).
 */
private fun zlib(data: ByteArray): ByteArray {
    val out = Bytes()
    out.add(0x78); out.add(0x01) // CMF/FLG, FCHECK-valid; no dict
    val bits = Bits(out)
    // Writes BFINAL as a single bit, then the two-bit BTYPE value 1.
    bits.put(1, 1); bits.put(1, 2) // BFINAL=1, BTYPE=01 fixed
    var i = 0
    while (i < data.size) {
        var best = 0; var dist = 0
        for (d in intArrayOf(1, 4)) {
            if (i < d) continue
            var l = 0
            // Greedy match search against the byte 1 or 4 back, capped at 258; on equal lengths
            // distance 1 is kept because only a longer match replaces it.
            while (l < 258 && i + l < data.size && data[i + l] == data[i + l - d]) l++
            if (l > best) { best = l; dist = d }
        }
        if (best >= 3) {
            // Picks the largest base not above the match length: length 10 gives c = 7 (symbol
            // 264, no extra bits), and 12 gives c = 8 with one extra bit of value 1.
            val c = LEN_BASE.indices.last { LEN_BASE[it] <= best }.let { if (best == 258) 28 else it }
            litlen(bits, 257 + c)
            bits.put(best - LEN_BASE[c], LEN_EXTRA[c])
            // Distance codes 0 and 3 carry no extra bits, so only the five-bit code is written.
            bits.code(when (dist) { 1 -> 0; else -> 3 }, 5) // distance codes 0=1, 3=4
            i += best
        } else {
            litlen(bits, data[i].toInt() and 0xff)
            i++
        }
    }
    litlen(bits, 256)
    bits.flush()
    // Adler-32 of the uncompressed data, written big-endian after the bit stream is flushed to a
    // whole byte.
    var a = 1; var b = 0
    for (v in data) { a = (a + (v.toInt() and 0xff)) % 65521; b = (b + a) % 65521 }
    out.be32((b shl 16) or a)
    return out.toArray()
}

private class Bits(private val out: Bytes) {
    private var acc = 0; private var n = 0
    /**
     * Bits pack LSB-first at offset n; drain keeps n below 8, so the widest field here (9 bits)
     * fits in the Int.
     */
    fun put(v: Int, bits: Int) { acc = acc or (v shl n); n += bits; drain() }
    // Huffman codes go MSB-first into the LSB-first stream
    fun code(v: Int, bits: Int) { for (i in bits - 1 downTo 0) put((v ushr i) and 1, 1) }
    private fun drain() { while (n >= 8) { out.add(byteArrayOf(acc.toByte())); acc = acc ushr 8; n -= 8 } }
    /**
     * Pads the final partial byte with zero bits.
     */
    fun flush() { if (n > 0) { out.add(byteArrayOf(acc.toByte())); acc = 0; n = 0 } }
}

internal class Bytes {
    private val a = ArrayList<Byte>()
    fun add(b: Byte) { a.add(b) }
    fun add(b: ByteArray) { for (x in b) a.add(x) }
    /**
     * Big-endian, as PNG lengths, dimensions and CRCs and the zlib checksum need.
     */
    fun be32(v: Int) { add(((v ushr 24) and 0xff).toByte()); add(((v ushr 16) and 0xff).toByte()); add(((v ushr 8) and 0xff).toByte()); add((v and 0xff).toByte()) }
    fun toArray(): ByteArray = ByteArray(a.size) { a[it] }
}

/** The installed app's version, at most 40 chars, or null when unknown. */
internal fun appVersionHeader(): String? =
    runCatching { if (Kit.installed) Kit.host.appVersion.take(40).takeIf { it.isNotBlank() } else null }.getOrNull()
