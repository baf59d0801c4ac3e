/*
 * Groups resource accessors under namespace objects, and reads the bytes or gets the URI for a
 * path relative to the same resource root the font entries use.
 */
package ai.rentafen.app.res

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/ai.rentafen.app.res/$path")

  public fun getUri(path: String): String = getResourceUri("composeResources/ai.rentafen.app.res/$path")
}
