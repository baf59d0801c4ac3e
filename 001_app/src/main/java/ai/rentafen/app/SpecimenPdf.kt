/*
 * Builds a small PDF as one ASCII string: objects are listed first, then written in order with
 * their offsets recorded, and the xref table and trailer are generated from those offsets. Object
 * numbers are list position plus one, so the catalog, page tree and font take 1 to 3, and each
 * page adds a page object and a content object.
 */
package ai.rentafen.app

/**
 * A minimal, valid ASCII PDF stamped SPECIMEN, used as a stand-in document.
 * Absolute offsets, canonical xref.
 */
internal object SpecimenPdf {

    /** Keeps printable ASCII only and escapes PDF string delimiters. */
    private fun esc(s: String): String =
        s.filter { it.code in 32..126 }
            .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")

    fun build(title: String, pages: Int = 2): ByteArray {
        val objs = buildList {
            add("<< /Type /Catalog /Pages 2 0 R >>")
            // Page p is object 4 + 2p, so with two pages the kids are 4 0 R and 6 0 R.
            add("<< /Type /Pages /Kids [${(0 until pages).joinToString(" ") { "${4 + it * 2} 0 R" }}] /Count $pages >>")
            add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
            for (p in 0 until pages) {
                val pc = 5 + p * 2
                val paras = listOf(
                    "SPECIMEN - TEST DOCUMENT - NOT A CONTRACT",
                    "",
                    title,
                    "",
                    "Page ${p + 1} of $pages",
                    "",
                    "Rentafen acts as broker only and is not a party to this agreement.",
                )
                val body = buildString {
                    append("BT\n/F1 12 Tf\n16 TL\n56 780 Td\n")
                    paras.forEachIndexed { i, s ->
                        val sz = if (i == 2) 20 else 12
                        append("/F1 $sz Tf\n(${esc(s)}) Tj\nT*\n")
                    }
                    // Draws SPECIMEN diagonally at 45 degrees in light gray over the text.
                    append("ET\nq 0.85 g BT /F1 72 Tf 0.7071 0.7071 -0.7071 0.7071 150 260 Tm (SPECIMEN) Tj ET Q\n")
                }
                add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents $pc 0 R >>")
                // Length counts characters, which equals bytes only because all text goes through
                // esc and stays ASCII.
                add("<< /Length ${body.length} >>\nstream\n$body" + "endstream")
            }
        }
        val out = StringBuilder("%PDF-1.4\n")
        val offs = objs.mapIndexed { i, o ->
            val s = out.length
            out.append("${i + 1} 0 obj\n$o\nendobj\n")
            s
        }
        val xref = out.length
        out.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        // Each entry is exactly 20 bytes: a ten-digit offset, a five-digit generation, n, and a
        // two-character line end.
        offs.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.US_ASCII)
    }
}
