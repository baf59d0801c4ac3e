package ai.rentafen.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Outline document glyphs. Strokes are in a 28-unit square; the renderer scales them to the
 * size it draws at.
 */
object DocIcons {

    /** The grid every path below is drawn on, before it is scaled to a size. */
    const val GRID = 28f
    /** The stroke width, in grid units. */
    const val STROKE = 1.4f
    /** The alpha of secondary strokes. */
    private const val SUB = 0.55f

    /** A passport. */
    val passport: List<DocStroke> = listOf(
        // The cover.
        DocStroke("M8.5 3.5h11a2 2 0 0 1 2 2v17a2 2 0 0 1-2 2h-11a2 2 0 0 1-2-2v-17a2 2 0 0 1 2-2z"),
        // The spine.
        DocStroke("M9 3.5v21", alpha = .55f),
        // A globe: its outline ...
        DocStroke("M11.4 12a3.6 3.6 0 1 0 7.2 0a3.6 3.6 0 1 0-7.2 0z"),
        // ... and its equator and meridians.
        DocStroke("M11.4 12h7.2M15 8.4c-1.5 1.9-1.5 5.3 0 7.2M15 8.4c1.5 1.9 1.5 5.3 0 7.2"),
        // A line under the globe.
        DocStroke("M12.5 19.5h5"),
    )

    /** A signed agreement with its pen. */
    val agreement: List<DocStroke> = listOf(
        // The page.
        DocStroke("M7 3.5h9.5l4.5 4.5v16.5H7z"),
        // The folded corner.
        DocStroke("M16.5 3.5V8H21"),
        // The clauses above the signature.
        DocStroke("M10 11h7.5M10 14h5", alpha = .55f),
        // The signature.
        DocStroke("M9.6 20.2c1.2-1.9 2.1-1.9 2.4-.6.3 1.2 1 1.2 1.9-.2.6-.9 1.2-.7 1.4.3"),
        // The pen.
        DocStroke("M19.6 15.4l1.6 1.6-3.6 3.6-2 .4.4-2z"),
    )

    /** An invoice. */
    val invoice: List<DocStroke> = listOf(
        // The bill, with a torn bottom edge.
        DocStroke("M7 3.5h14v20.2l-2.33-1.4-2.33 1.4-2.34-1.4-2.33 1.4-2.34-1.4L7 23.7z"),
        // A currency mark.
        DocStroke(
            "M16.2 9.4c-.4-1-1.3-1.6-2.4-1.6-1.4 0-2.3 1-2.3 2.4v5.3" +
                "M10.3 12.8h4.2M10.2 17.2h6.2c-.9-.5-1.4-1.1-1.4-1.6",
        ),
    )

    /** A flight brief. */
    val flightBrief: List<DocStroke> = listOf(
        // The card.
        DocStroke("M7.5 3.5h13a2 2 0 0 1 2 2v17a2 2 0 0 1-2 2h-13a2 2 0 0 1-2-2v-17a2 2 0 0 1 2-2z"),
        // The origin point.
        DocStroke("M8.1 18.5a1.4 1.4 0 1 0 2.8 0a1.4 1.4 0 1 0-2.8 0z"),
        // The destination point, filled.
        DocStroke("M17.1 9a1.4 1.4 0 1 0 2.8 0a1.4 1.4 0 1 0-2.8 0z", filled = true),
        // The dashed route between them.
        DocStroke("M10.6 17.4C12 13 14.6 10.2 17.2 9.4", dashed = true),
        // A heading line.
        DocStroke("M9 7.5h4", alpha = .55f),
    )

    /** One glyph by document kind. Unknown kinds get the plain page. */
    fun forKind(kind: String): List<DocStroke> = when (kind) {
        "agreement", "your_signed_copy" -> agreement
        "invoice", "brokerage_fee" -> invoice
        "passport", "travellers" -> passport
        "flight_brief" -> flightBrief
        else -> page
    }

    /** A plain page, for a document with no glyph of its own. */
    val page: List<DocStroke> = listOf(
        DocStroke("M7 3.5h9.5l4.5 4.5v16.5H7z"),
        DocStroke("M16.5 3.5V8H21"),
        DocStroke("M10 12h8M10 15.5h8M10 19h5", alpha = .55f),
    )

    /** Parse once: the path data is fixed, so re-parsing it on every draw is waste. */
    private val parsed = HashMap<String, Path>()
    /**
     * Keyed by the path string, so identical data shares one parsed Path. The page and agreement
     * outlines and folded corners are the same strings and parse once.
     */
    internal fun path(d: String): Path = parsed.getOrPut(d) { PathParser().parsePathString(d).toPath() }
}

/**
 * Draws the glyph for [kind] in the [V.t2] colour, scaled from the 28-unit grid.
 */
@Composable
fun DocGlyph(kind: String) {
    // Unknown kinds never fail here; they draw the plain page.
    val strokes = DocIcons.forKind(kind)
    val ink = V.t2
    // The canvas is GRID dp square, so one grid unit is one dp before scaling.
    Canvas(Modifier.size(DocIcons.GRID.dp)) {
        // At a density of 3 the canvas is 84 px wide, so s = 84 / 28 = 3.
        val s = size.width / DocIcons.GRID
        val o = androidx.compose.ui.geometry.Offset.Zero
        // The pivot is the top-left corner, so grid (0,0) stays at the canvas origin. The default
        // centre pivot would shift every glyph off the canvas.
        withTransform({ scale(s, s, o) }) {
            for (mark in strokes) {
                val path = DocIcons.path(mark.d)
                // The stroke's alpha multiplies the ink's own alpha. Opaque ink with a 0.55 stroke
                // draws at 0.55.
                val colour = ink.copy(alpha = ink.alpha * mark.alpha)
                // Filled marks are still stroked below, so their edge gets the same rounded
                // outline as the rest.
                if (mark.filled) drawPath(path, colour, style = Fill)
                // The width and dash lengths are in grid units and scale with s. At s = 3 the
                // stroke is 4.2 px, with 4.2 px dashes and 6 px gaps.
                drawPath(
                    path, colour,
                    style = Stroke(
                        width = DocIcons.STROKE,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                        pathEffect = if (mark.dashed) PathEffect.dashPathEffect(floatArrayOf(1.4f, 2f), 0f) else null,
                    ),
                )
            }
        }
    }
}
