/*
 * Turns a list position into a key computed from the book at that position.
 */
package app.elvarix.chadao

internal class BookListKey(
  private val key: (BookInfo) -> Any,
  private val items: List<BookInfo>,
) {
  operator fun invoke(i: Int): Any = key(items[i])
}
