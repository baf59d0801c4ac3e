package ai.rentafen.app.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.GradientPaint
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Random

import javax.imageio.ImageIO

/**
 * A clean camera specimen: a document card with a title block, source lines and two footer bars.
 */
fun specimenJpeg(): ByteArray {
    val w = 1400
    val h = 1000
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.paint = GradientPaint(0f, 0f, Color(0x3A3128), 0f, h.toFloat(), Color(0x221C16))
    g.fillRect(0, 0, w, h)

    // A landscape-proportioned document card so it reads as a document in the viewfinder.
    val docW = 1180
    // Integer-truncated: 1180 / 1.4204545… ≈ 830.7, so docH is 830 and the card sits at docX 110,
    // docY 85.
    val docH = (docW / 1.4204545454545454).toInt()
    val docX = (w - docW) / 2
    val docY = (h - docH) / 2
    g.color = Color(0xD9D4C7)
    g.fillRoundRect(docX, docY, docW, docH, 36, 36)

    // Darker "ink": a title block plus a few body lines.
    g.color = Color(0xBDB6A6)
    // Multiplying before dividing keeps integer precision: 1180 * 6 / 100 = 70, so left is 180.
    val left = docX + docW * 6 / 100
    g.fillRect(left, docY + docH * 16 / 100, docW * 26 / 100, docH * 48 / 100)
    // Four body lines at 18, 30, 42 and 54% of card height, each 6% of card width shorter than the
    // last (50% down to 32%).
    for (i in 0 until 4) {
        g.fillRect(docX + docW * 38 / 100, docY + docH * (18 + i * 12) / 100,
            docW * (50 - i * 6) / 100, docH * 4 / 100)
    }
    g.color = Color(0xA9A291)
    // Footer bars at 78% and 88% of card height; the second ends at 93%, still inside the card.
    for (i in 0 until 2) {
        g.fillRect(left, docY + docH * (78 + i * 10) / 100, docW * 88 / 100, docH * 5 / 100)
    }
    // All shape drawing must finish here; the grain below edits pixels directly.
    g.dispose()

    // Low-amplitude per-pixel grain, seeded so every run renders identically.
    val rng = Random(20261115L)
    for (y in 0 until h) {
        for (x in 0 until w) {
            val c = img.getRGB(x, y)
            // One offset in -8..8 shared by all three channels, so grain shifts brightness without
            // tinting.
            val n = rng.nextInt(17) - 8
            val r = specimenChannel(n, (c shr 16) and 0xFF)
            val gr = specimenChannel(n, (c shr 8) and 0xFF)
            val b = specimenChannel(n, c and 0xFF)
            img.setRGB(x, y, (r shl 16) or (gr shl 8) or b)
        }
    }
    val out = ByteArrayOutputStream()
    ImageIO.write(img, "jpg", out)
    return out.toByteArray()
}

/**
 * Clamping keeps each channel within 8 bits, so shifting it back cannot spill into a neighbouring
 * channel.
 */
private fun specimenChannel(n: Int, v: Int) = (v + n).coerceIn(0, 255)

/**
 * A second synthetic camera specimen: a lighter, *signed* page — straight horizontal ruled lines
 * and a dark flourish in the lower-left — drawn distinctly from [specimenJpeg] so it reads as a
 * different kind of page. Deterministic; default `page = 1`.
 */
fun signedPageJpeg(page: Int = 1): ByteArray {
    val w = 1240
    val h = 1754                                            // ≈ A-series portrait ratio
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.color = Color(0xF2EFE8)                               // a lighter, flat page
    g.fillRect(0, 0, w, h)

    // Straight horizontal ruled text lines, light grey.
    g.color = Color(0xB8B3A8)
    // Adding page to the seed gives each page its own lines and grain, while any one page stays
    // repeatable.
    val rng = Random(20261115L + page)
    var y = 160
    // Ruled lines stop above h - 360 (1394), clear of the signature strokes at 1484..1554.
    while (y < h - 360) {
        // Widths 600..999 starting at x 120 end by x 1119, inside the 1240-wide page.
        g.fillRect(120, y, 600 + rng.nextInt(400), 14)
        y += 44 + (if (rng.nextInt(6) == 0) 40 else 0)      // an occasional paragraph gap
    }
    // The signature flourish: one darker, slightly wavy stroke in the lower-left corner.
    g.color = Color(0x2B3A67)
    g.stroke = BasicStroke(5f)
    val sy = h - 220
    val xs = intArrayOf(160, 220, 260, 300, 360, 420, 470)
    val ys = intArrayOf(sy, sy - 50, sy + 20, sy - 40, sy + 10, sy - 30, sy + 5)
    g.drawPolyline(xs, ys, xs.size)
    g.dispose()

    // Deterministic per-pixel grain (continuing the same seeded sequence) so every run renders identically.
    for (yy in 0 until h) for (x in 0 until w) {
        val c = img.getRGB(x, yy)
        val n = rng.nextInt(13) - 6
        fun ch(off: Int): Int {
            val v = (c shr off) and 0xFF
            return (v + n).coerceIn(0, 255)
        }
        img.setRGB(x, yy, (ch(16) shl 16) or (ch(8) shl 8) or ch(0))
    }
    val out = ByteArrayOutputStream()
    ImageIO.write(img, "jpg", out)
    return out.toByteArray()
}
