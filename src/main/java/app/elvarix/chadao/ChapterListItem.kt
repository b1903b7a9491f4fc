/*
 * Draws one row per book in a lazy list. It marks the book whose id matches sel, and a tap stores
 * that book in sel.
 */
package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ChapterListItem(private val items: List<BookInfo>, private val sel: MutableState<BookInfo>) {
  @Composable
  operator fun invoke(s: LazyItemScope, i: Int) {
    val b = items[i]
    // Selection compares ids, so a different BookInfo instance with the same id still counts as
    // selected.
    val selected = b.id == sel.value.id
    // The tap handler is remembered per book and writes b into sel, which recomposes any row that
    // reads sel.value.
    Text(
      tr(b.name),
      Modifier.fillMaxWidth()
        .background(if (selected) Palette.clayBg else Color.Transparent)
        .clickable(onClick = remember(b) { { sel.value = b } })
        .padding(horizontal = 10.dp, vertical = 9.dp),
      if (selected) Palette.clayD else Palette.ink,
      fontSize = 15.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, fontFamily = Song,
    )
  }
}
