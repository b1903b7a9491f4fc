/*
 * Turns a grid position into a content type by looking up that chapter number.
 */
package app.elvarix.chadao

internal class ChapterGridContentType(
  private val contentType: (Int) -> Any?,
  private val items: List<Int>,
) {
  operator fun invoke(i: Int) = contentType(items[i])
}
