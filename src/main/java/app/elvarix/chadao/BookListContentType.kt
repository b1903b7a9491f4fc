/*
 * Turns a list position into a content type by looking up the book at that position.
 */
package app.elvarix.chadao

internal class BookListContentType(
  private val contentType: (BookInfo) -> Any?,
  private val items: List<BookInfo>,
) {
  operator fun invoke(i: Int) = contentType(items[i])
}
