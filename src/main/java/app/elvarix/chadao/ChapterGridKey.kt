/*
 * Turns a grid position into a key computed from the chapter number at that position.
 */
package app.elvarix.chadao

internal class ChapterGridKey(
  private val key: (Int) -> Any,
  private val items: List<Int>,
) {
  operator fun invoke(i: Int): Any = key(items[i])
}
