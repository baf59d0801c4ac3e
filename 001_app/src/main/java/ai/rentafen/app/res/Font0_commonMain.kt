/*
 * Declares two font resources as lazily created extension properties on Res.font and registers
 * them by name in a map the caller supplies. Each has one variant with no qualifiers, pointing at
 * a .ttf file under the shared resource root.
 */
@file:OptIn(InternalResourceApi::class)

package ai.rentafen.app.res

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/ai.rentafen.app.res/"

@delegate:ResourceContentHash(-1470992599)
internal val Res.font.inter_tight: FontResource by lazy {
      FontResource("font:inter_tight", setOf(
        ResourceItem(setOf(), "${MD}font/inter_tight.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(922798029)
internal val Res.font.playfair_display: FontResource by lazy {
      FontResource("font:playfair_display", setOf(
        ResourceItem(setOf(), "${MD}font/playfair_display.ttf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // The map keys leave out the "font:" prefix that the resource ids carry.
  map.put("inter_tight", Res.font.inter_tight)
  map.put("playfair_display", Res.font.playfair_display)
}
