/*
 * Maps a grid position to its chapter number in items, then asks the span function for that
 * chapter's span.
 */
package app.elvarix.chadao

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ChapterGridSpan(
  private val span: (LazyGridItemSpanScope, Int) -> GridItemSpan,
  private val items: List<Int>,
) {
  operator fun invoke(s: LazyGridItemSpanScope, i: Int): GridItemSpan = span(s, items[i])
}
