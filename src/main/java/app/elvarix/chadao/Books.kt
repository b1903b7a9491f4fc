/*
 * Draws two navigation screens: a scrolling list of store.books and a grid of one book's chapter
 * numbers. The list groups books by testament and then by group, and puts a header item before
 * each run of books. Tapping a book pushes Screen.Chapters for it. Both screens read the store and
 * navigator from composition locals. Both build their lazy items by index through small key and
 * content-type wrappers that map an index back to the list entry.
 */
package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 书目：store.books by testament, then by group (tinted by groupColorHex); a tap opens the chapter grid.
@Composable
fun BookListScreen() {
    val store = LocalStore.current
    val nav = LocalNav.current
    // groupBy keeps keys in the order they first appear in store.books, so testaments, groups and
    // books all follow store order. The grouping is redone on every recomposition.
    val byTestament = store.books.groupBy { it.testament }
    Column(Modifier.fillMaxSize()) {
        Bar(tr("书目"))
        LazyColumn(contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 120.dp)) {
            // Item keys must be unique across the whole LazyColumn. A testament header uses the
            // testament name, a group header uses "testament/group", and each book uses its id.
            byTestament.forEach { (testament, books) ->
                item(key = testament) {
                    Text(tr(testament), Modifier.padding(top = 14.dp, bottom = 4.dp), Palette.ink, fontSize = 20.sp, fontFamily = Ming)
                }
                books.groupBy { it.group }.forEach { (group, list) ->
                    val tint = Color(groupColorHex[group] ?: 0xFF6B6456)
                    // Joining testament and group keeps the header key unique even when two
                    // testaments have a group of the same name.
                    item(key = "$testament/$group") {
                        Row(Modifier.padding(top = 10.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Box(Modifier.width(4.dp).height(16.dp).background(tint, RoundedCornerShape(2.dp)))
                            Text(tr(group), color = tint, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song)
                        }
                    }
                    // Items are built by index: BookListKey turns index i into list[i].id, which
                    // lets tests scroll to the key "JHN". The content type is null for every book,
                    // so all rows share one type.
                    items(
                        list.size,
                        key = BookListKey({ it.id }, list)::invoke,
                        contentType = BookListContentType(BookListNullContentType()::invoke, list)::invoke,
                    ) { i -> list[i].let { b -> BookItem(b) { nav.push(Screen.Chapters(b)) } } }
                }
            }
        }
    }
}

// One book's chapters as tiles (chapterGridItem); a tile opens the chapter.
@Composable
fun ChapterGridScreen(book: BookInfo) {
    val store = LocalStore.current
    val nav = LocalNav.current
    // Holds the chapter numbers 1 through book.chapters and rebuilds them only when book changes.
    // A book with 21 chapters gives [1, …, 21]; a count of 0 gives an empty grid.
    val chapters = remember(book) { (1..book.chapters).toList() }
    Column(Modifier.fillMaxSize()) {
        Bar(tr(book.name))
        // Adaptive cells fit as many columns of at least 58dp as the width allows, counting the
        // 8dp gaps. On a 360dp screen, 328dp remain after padding, and (328 + 8) / (58 + 8) gives
        // 5 columns.
        LazyVerticalGrid(
            GridCells.Adaptive(58.dp),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 120.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys are the chapter numbers themselves and each tile spans one column. The tile
            // content comes from chapterGridItem, which gets the store, the book and the
            // navigator.
            items(
                chapters.size,
                key = ChapterGridKey({ it }, chapters)::invoke,
                span = ChapterGridSpan({ _, _ -> GridItemSpan(1) }, chapters)::invoke,
                contentType = ChapterGridContentType(ChapterGridNullContentType()::invoke, chapters)::invoke,
                itemContent = chapterGridItem(store, book, nav),
            )
        }
    }
}
