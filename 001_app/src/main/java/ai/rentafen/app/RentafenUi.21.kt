package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.seq1.kit.ui.motionTween
import org.jetbrains.compose.resources.decodeToImageBitmap

// Clickable card with the trip photo under a dark scrim, an outline and the route text on top.
@Composable
private fun RouteBand(trip: TripView, st: AppState, onStatus: () -> Unit) {
    // Clip and border share this shape so the outline follows the clipped corners.
    val shape = RoundedCornerShape(V.rCard)
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = ROUTE_BAND_HEIGHT)
            .probe("route-band")
            .clip(shape)
            .background(V.s1)
            .clickable(onClick = onStatus)
            .semantics { role = Role.Button },
    ) {
        TripPhoto(trip, st, "route-band-photo", Brush.verticalGradient(
            0f to V.ink.copy(alpha = 0.42f),
            0.55f to V.ink.copy(alpha = 0.62f),
            1f to V.ink.copy(alpha = 0.90f),
        ))
        // The outline sits in its own overlay after the photo and scrim so it is drawn on top of
        // them.
        Box(Modifier.matchParentSize().border(1.dp, V.line, shape))
        RouteBandText(trip, st)
    }
}

@Composable
private fun BoxScope.TripPhoto(trip: TripView, st: AppState, tag: String, scrim: Brush) {
    val hero = st.heroImages[trip.id]
    val img = remember(hero) {
        // Decoding runs again only when the hero bytes change. A decode failure gives null, so the
        // card shows no photo instead of crashing.
        try { hero?.let { it.decodeToImageBitmap() } } catch (_: Throwable) { null }
    }
    val alpha by animateFloatAsState(
        targetValue = if (img != null) 1f else 0f,
        animationSpec = motionTween(240),
        label = "trip-photo",
    )
    // The Image is composed only while a bitmap exists. It fades in over 240 but vanishes at once,
    // with no fade-out.
    if (img != null) {
        Image(img, null, contentScale = ContentScale.Crop,
            modifier = Modifier.matchParentSize().probe(tag)
                .graphicsLayer { this.alpha = alpha })
    }
    // The scrim is drawn even with no photo, so the text always sits on the same darkened
    // background.
    Box(Modifier.matchParentSize().background(scrim))
}
