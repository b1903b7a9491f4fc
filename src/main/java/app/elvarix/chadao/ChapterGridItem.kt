/*
 * Renders chapter tiles for a lazy grid in two ways, and each one styles a tile by whether store
 * has lessons for that chapter. ChapterGridItem looks up the chapter number in items by grid
 * position, takes the book from the sel state and reports taps through onPick. chapterGridItem
 * treats the grid position as the chapter minus one and pushes a Chapter screen onto nav when the
 * tile is tapped.
 */
package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A tile is highlighted only when sel holds a book with the same id as current and the tile's
 * number equals chapter.
 */
internal class ChapterGridItem(
  private val items: List<Int>,
  private val store: Store,
  private val current: BookInfo,
  private val chapter: Int,
  private val onPick: (BookInfo, Int) -> Unit,
  private val sel: MutableState<BookInfo>,
) {
  @Composable
  operator fun invoke(s: LazyGridItemScope, i: Int) {
    val l = items[i]
    // Lessons are looked up for the book in sel, not for current, so changing sel restyles every
    // tile.
    val empty = store.lessons(sel.value, l).isEmpty()
    val isCur = sel.value.id == current.id && l == chapter
    // The click lambda is remembered per onPick and chapter number, but it reads sel.value only
    // when tapped, so it passes whichever book is selected at that moment.
    Box(
      Modifier.padding(3.dp).height(44.dp)
        .background(if (isCur) Palette.clay else Palette.card, RoundedCornerShape(8.dp))
        .clickable(onClick = remember(onPick, l) { { onPick(sel.value, l) } }),
      contentAlignment = Alignment.Center,
    ) {
      // Current chapter is highlighted; chapters that have lessons use the accent color.
      Text(
        l.toString(),
        color = if (isCur) Palette.onClay else if (!empty) Palette.clayD else Palette.ink,
        fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
      )
    }
  }
}

// One chapter tile in the chapter grid; chapters with lessons get a stronger accent border.
internal fun chapterGridItem(
    store: Store,
    book: BookInfo,
    nav: Nav,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val ch = index + 1
    val hasLessons = store.lessons(book, ch).isNotEmpty()
    Box(
        modifier = Modifier
            .height(46.dp)
            .background(
                Parch.surface,
                RoundedCornerShape(11.dp),
            )
            .border(
                width = if (hasLessons) 1.5.dp else 1.dp,
                color = if (hasLessons) Parch.accent.copy(alpha = 0.7f) else Parch.border,
                shape = RoundedCornerShape(11.dp),
            )
            .clickable(
                onClick = {
                    nav.push(Screen.Chapter(book, ch))
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Position 0 shows chapter 1 because ch is index plus one, and the same ch goes into the
        // pushed screen.
        Text(
            text = ch.toString(),
            color = Parch.ink,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
