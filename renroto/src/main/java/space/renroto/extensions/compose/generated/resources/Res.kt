/*
 * Maps relative resource paths onto one fixed composeResources folder, either reading the file's
 * bytes or returning its URI; the nested category objects are empty.
 */
package space.renroto.extensions.compose.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {
  internal object drawable

  internal object string

  internal object array

  internal object plurals

  internal object font

  /**
   * The path is appended unchanged after the slash, so "icons/a.png" reads
   * ".../resources/icons/a.png"; this suspends until the read finishes.
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/space.renroto.extensions.compose.generated.resources/$path")

  public fun getUri(path: String): String =
      getResourceUri("composeResources/space.renroto.extensions.compose.generated.resources/$path")
}
