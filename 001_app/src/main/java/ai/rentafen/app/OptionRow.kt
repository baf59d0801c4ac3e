/*
 * Draws one tappable option row and its photo tile. OptionRow looks up the option's photo bytes in
 * AppState.optionImages by id and hands them to OptionPhoto, which decodes them once per byte
 * array. The row's alpha follows an animation driven by paused, and a tap opens the option's
 * detail through the engine.
 */
package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.motionTween
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * One compact option row: photo, name and facts, price. A tap opens the option's detail; a paused
 * option is dimmed. [nameMin] and [priceMin] are the least widths, in dp, the name and the price
 * keep.
 */
@Composable
fun OptionRow(
    engine: RentafenEngine,
    st: AppState,
    o: TripOption,
    mark: PickMark?,
    paused: Boolean,
    nameMin: Int,
    priceMin: Int,
) {
    val t = LocalVType.current
    // Pausing animates alpha from 1 to 0.45 over 240 ms, and it animates back when the pause is
    // lifted.
    val dim by animateFloatAsState(if (paused) 0.45f else 1f, motionTween(240), label = "option-dim")
    Row(
        Modifier.fillMaxWidth().height(OPTION_ROW_HEIGHT.dp)
            .graphicsLayer { alpha = dim }
            .testTag("rentafen-option-" + o.id)
            .clickable(onClickLabel = "Details of the ${o.label}") { engine.openOptionDetail(o.id) }
            .semantics { contentDescription = o.label + ", " + (o.priceText ?: "price to follow") },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OptionPhoto(st.optionImages[o.id], o.label, Modifier.size(64.dp), RoundedCornerShape(10.dp))
        Spacer(Modifier.width(12.dp))
        // The name column takes the width left beside the photo and the price, with nameMin as its
        // floor.
        Column(Modifier.weight(1f).widthIn(min = nameMin.dp)) {
            BasicText(o.label, style = t.sans(14.sp, V.t1, FontWeight.Medium, 1.25f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A pick mark outranks the just-in tag, and the tag is hidden on paused options;
                // YOURS reads "YOUR PICK" and any other mark reads "PICK".
                if (mark != null) { StatusBadge(if (mark == PickMark.YOURS) "YOUR PICK" else "PICK", mark, true); Spacer(Modifier.width(6.dp)) }
                else if (o.justIn && !paused) { JustInTag(); Spacer(Modifier.width(6.dp)) }
                BasicText(
                    listOfNotNull(o.categoryText, o.seats?.let { "$it seats" }).joinToString(" · "),
                    style = t.sans(12.sp, V.t3, lineHeight = 1.3f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // A missing price shows as a dash, and priceMin sets a floor width for the price.
        BasicText(o.priceText ?: "—", Modifier.widthIn(min = priceMin.dp), style = t.serif(17.sp), maxLines = 1)
    }
}

/** The option's photo from [bytes], cropped to fill; a plain tile while there is none. */
@Composable
fun OptionPhoto(bytes: ByteArray?, label: String, modifier: Modifier, shape: Shape) {
    // Decoding runs again only when a different byte array arrives, and bytes that fail to decode
    // give the plain tile instead of an error.
    val img = remember(bytes) { bytes?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() } }
    Box(modifier.clip(shape).background(V.s2), contentAlignment = Alignment.Center) {
        if (img != null) Image(img, "Photo of the $label", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}
