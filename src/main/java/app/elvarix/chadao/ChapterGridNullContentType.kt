/*
 * Content type callback for the chapter grid that ignores its argument and always returns null.
 */
package app.elvarix.chadao

internal class ChapterGridNullContentType {
  operator fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?) = null
}
