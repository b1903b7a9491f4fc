/*
 * Renders one favorited verse as a card row. It looks the verse's book up in the store, then shows
 * the reference and the verse text. Tapping the row opens that chapter at the verse, and the star
 * button toggles the favorite.
 */
package app.elvarix.chadao

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One row of the favorites list; rows whose book is unknown are skipped.
@Composable
fun LazyItemScope.FavoritesItem(items: List<VerseKey>, store: Store, nav: Nav, user: UserData, index: Int) {
  // items[index] throws if index is outside the list, so the caller must pass a valid index.
  val k = items[index]
  val b = store.book(k.book)
  // With no book for the key, nothing is emitted and the entry takes no space.
  if (b != null) {
    Row(
      modifier = Modifier.card(12).clickable {
        nav.push(Screen.Chapter(b, k.chapter, k.verse))
      },
    ) {
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The header is the translated book name followed by chapter:verse, for example chapter 3,
        // verse 16 gives "3:16".
        Text("${tr(b.name)} ${k.chapter}:${k.verse}", color = Parch.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(store.verseText(k), color = Parch.ink, fontSize = 17.sp)
      }
      // The star toggles the key's favorite state through user, separately from the row's
      // navigation click.
      IconButton({
        user.toggleFavorite(k)
      }) {
        Icon(Icons.Filled.Star, contentDescription = null, tint = Parch.accent)
      }
    }
  }
}
