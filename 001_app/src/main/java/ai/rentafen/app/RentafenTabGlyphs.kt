package ai.rentafen.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * The tab bar's icons, built at runtime from path data as (inactive, active)
 * pairs. Every outline strokes 1.7 wide on a 24 viewport with butt caps and
 * miter joins.
 */
object RentafenTabGlyphs {
    /**
     * Every layer is stroked unless stroke is false, and evenOdd only changes how a filled layer
     * is filled.
     */
    private class Layer(
        val pathData: String,
        val fill: Boolean,
        val stroke: Boolean = true,
        val evenOdd: Boolean = false,
    )

    /**
     * Each layer becomes one path, added in order, so later layers draw over earlier ones.
     */
    private fun vec(name: String, vararg layers: Layer) =
        ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            /**
             * Stroke settings apply to every stroked layer, including filled ones, so a filled
             * outline also gets a 1.7 edge.
             */
            for (l in layers) addPath(
                pathData = addPathNodes(l.pathData),
                pathFillType = if (l.evenOdd) PathFillType.EvenOdd
                    else PathFillType.NonZero,
                fill = if (l.fill) SolidColor(Color.Black) else null,
                stroke = if (l.stroke) SolidColor(Color.Black) else null,
                strokeLineWidth = 1.7f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
            )
        }.build()

    /** Trips: one outline, filled when active. */
    val trips: Pair<ImageVector, ImageVector> by lazy {
        val body =
            "M14.019 2.5C14.819 2.5 15.228 3.4 14.994 4.5L14.038 9L21.16 13.6L20.692 15.8L13.081 13.5" +
            "L12.21 17.6L14.148 19.3L13.766 21.1L10.3 20L6.366 21.1L6.748 19.3L9.41 17.6L10.281 13.5" +
            "L1.692 15.8L2.16 13.6L11.238 9L12.194 4.5C12.428 3.4 13.219 2.5 14.019 2.5Z"
        // The first vector of each pair is the inactive icon and the second is the active one.
        vec("RentafenTripsOff", Layer(body, fill = false)) to
            vec("RentafenTripsOn", Layer(body, fill = true))
    }

    /** Wallet: a front card with a stripe over a back card; the active front is filled with the stripe cut out. */
    val wallet: Pair<ImageVector, ImageVector> by lazy {
        val back = "M7.35 8L8.041 4.75L22.541 4.75L20.203 15.75L17.203 15.75"
        val front = "M3.85 8L18.85 8L16.512 19L1.512 19Z"
        // This is the front card grown by half the stroke width: 8 to 7.15 and 19 to 19.85 is 0.85
        // each way. Its unstroked edge therefore lines up with the stroked outline. The stripe
        // runs 11.15 to 12.85, which is 1.7 tall and centred on y=12. Even-odd fill cuts it out as
        // a hole.
        val filledFront = "M3.181 7.15L19.881 7.15L17.181 19.85L0.481 19.85Z" +
            "M3.181 11.15L18.181 11.15L17.819 12.85L2.819 12.85Z"
        // The inactive stripe is an open stroke appended to the back path, drawn 1.7 wide at y=12.
        vec("RentafenWalletOff",
            Layer(front, fill = false), Layer(back + "M3 12L18 12", fill = false)) to
            vec("RentafenWalletOn",
                Layer(filledFront, fill = true, stroke = false, evenOdd = true), Layer(back, fill = false))
    }

    /** Account: head and shoulders, filled when active. */
    val account: Pair<ImageVector, ImageVector> by lazy {
        val head = "M8.85 8C8.381 10.209 9.791 12 12 12C14.209 12 16.381 10.209 16.85 8" +
            "C17.32 5.791 15.91 4 13.7 4C11.491 4 9.32 5.791 8.85 8Z"
        val body = "M2.693 20.5C3.574 16.358 7.645 13 11.787 13C15.93 13 18.574 16.358 17.693 20.5Z"
        // The active layers stay stroked, so the filled shapes keep the same edge as the inactive
        // outline.
        vec("RentafenAccountOff", Layer(head, fill = false), Layer(body, fill = false)) to
            vec("RentafenAccountOn", Layer(head, fill = true), Layer(body, fill = true))
    }

    /** Desk: an arc over two side pads with a trailing line; the pads fill when active. */
    val desk: Pair<ImageVector, ImageVector> by lazy {
        // The handle and cleat are open paths, so they stay stroke-only in both states.
        val handle = "M4.575 14L5 12C5.822 8.134 9.622 5 13.488 5C17.354 5 19.822 8.134 19 12L18.575 14"
        val left = "M3.537 13L7.037 13L5.762 19L2.262 19Z"
        val right = "M16.537 13L20.037 13L18.762 19L15.262 19Z"
        val cleat = "M17.012 19L16.587 21L11.587 21"
        vec("RentafenDeskOff",
            Layer(handle, fill = false), Layer(left, fill = false),
            Layer(right, fill = false), Layer(cleat, fill = false)) to
            vec("RentafenDeskOn",
                Layer(handle, fill = false), Layer(left, fill = true),
                Layer(right, fill = true), Layer(cleat, fill = false))
    }
}
