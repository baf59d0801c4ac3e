/*
 * Maps each resource name to its resource handle, for drawables, strings, string arrays, plurals
 * and fonts, and builds each map once on first access through a lazy delegate. Only the font map
 * is filled: its fresh mutable map goes to the font collector before it is exposed as a read-only
 * Map, and the other four stay empty.
 */
@file:OptIn(InternalResourceApi::class)

package ai.rentafen.app.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
  mutableMapOf<String, DrawableResource>()
}

internal val Res.allStringResources: Map<String, StringResource> by lazy {
  mutableMapOf<String, StringResource>()
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
  mutableMapOf<String, StringArrayResource>()
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
  mutableMapOf<String, PluralStringResource>()
}

internal val Res.allFontResources: Map<String, FontResource> by lazy {
  mutableMapOf<String, FontResource>().apply {
 _collectCommonMainFont0Resources(this)
}
}
