/*
 * Content type callback that ignores its argument and always returns null.
 */
package app.elvarix.chadao

internal class BookListNullContentType {
  operator fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?) = null
}
