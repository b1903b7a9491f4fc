/*
 * Shows two list screens built from the user's saved data, each letting the reader jump back to
 * the chapter an entry came from. The highlights screen lists marked verses and then marked
 * questions, and the insights screen lists recorded insights. Both take the store, the user data
 * and the navigator from composition locals and use the same layout: a title bar over a lazy
 * column that fills the remaining height. A centered placeholder appears only when there is
 * nothing to list. Tapping a card pushes a Chapter screen, but only when the store resolves the
 * entry's book.
 */
package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ════════════════════════════════════════════════════════════
// 重点（标记的经文与问题）/ 领受
// ════════════════════════════════════════════════════════════

@Composable
fun HighlightsScreen() {
    // These composition locals must be provided by an enclosing composition, or the reads here
    // fail.
    val store = LocalStore.current
    val data = LocalUser.current
    val nav = LocalNav.current

    Column(Modifier.fillMaxSize()) {
        Bar(tr("重点"))
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The placeholder needs both lists to be empty; if either list has entries, the
            // placeholder is skipped and an empty list simply adds zero items.
            if (data.markedVerses.isEmpty() && data.markedQuestions.isEmpty()) {
                item {
                    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 60.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Filled.BookmarkBorder, null, modifier = Modifier.size(28.dp), tint = Palette.edge)
                        Spacer(Modifier.height(10.dp))
                        Text(tr("还没有重点"), color = Palette.ink2, fontSize = 14.sp)
                    }
                }
            }
            // Verses render before questions, each in stored order, keyed only by position.
            items(data.markedVerses.size) { idx ->
                val m = data.markedVerses[idx]
                // When the book id is unknown, book is null, so the tap does nothing and the label
                // gets the empty-name fallback.
                val book = store.book(m.key.book)
                Row(
                    modifier = Modifier.card().clickable { book?.let { nav.push(Screen.Chapter(it, m.key.chapter, m.key.verse)) } },
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Unknown color names fall back to yellow
                    val pen = runCatching { Pen.valueOf(m.color) }.getOrDefault(Pen.yellow)
                    // A 4 by 38 dp rounded strip in the pen's dot color marks the highlight color
                    // beside the text.
                    Box(
                        modifier = Modifier
                            .width(4.dp).height(38.dp)
                            .background(pen.dot, RoundedCornerShape(2.dp))
                    )
                    Column {
                        Text(
                            tr(book?.name ?: "") + " ${m.key.chapter}:${m.key.verse}",
                            color = Palette.clayD, fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The verse body is capped at three lines, so long verses are cut off in
                        // the list.
                        Text(
                            store.verseText(m.key), color = Palette.ink,
                            fontSize = 15.sp, fontFamily = Song, maxLines = 3
                        )
                    }
                }
            }
            // A question opens its chapter in study mode with no verse given, unlike a verse
            // highlight, which opens at its verse.
            items(data.markedQuestions.size) { idx ->
                val m = data.markedQuestions[idx]
                val book = store.book(m.bookId)
                Column(
                    modifier = Modifier.card().clickable { book?.let { nav.push(Screen.Chapter(it, m.chapter, study = true)) } }
                ) {
                    // The template's placeholders {0} to {3} take the four following arguments in
                    // order. Only the book name and step kind are translated; the chapter and
                    // question number are inserted as they are.
                    Text(
                        tr("{0} {1} · {2} 第 {3} 题", tr(m.bookName), m.chapter, tr(m.stepKind), m.key.number),
                        color = Palette.clayD, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                    )
                    Text(m.text, color = Palette.ink, fontSize = 15.sp, fontFamily = Song, maxLines = 3)
                }
            }
        }
    }
}

@Composable
fun InsightsScreen() {
    val store = LocalStore.current
    val data = LocalUser.current
    val nav = LocalNav.current
    // The insight list is read once per composition and shared by the empty check and the items.
    val list = data.insightList

    Column(Modifier.fillMaxSize()) {
        Bar(tr("领受"))
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (list.isEmpty()) {
                item {
                    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 60.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Filled.AutoAwesome, null, modifier = Modifier.size(28.dp), tint = Palette.edge)
                        Spacer(Modifier.height(10.dp))
                        Text(tr("还没有领受"), color = Palette.ink2, fontSize = 14.sp)
                        Spacer(Modifier.height(4.dp))
                        // This hint tells the user how insights get created, since this screen has
                        // no way to add one.
                        Text(tr("读完一段，点击段尾「记录领受」"), color = Palette.ink2, fontSize = 11.sp)
                    }
                }
            }
            items(list.size) { idx ->
                val ins = list[idx]
                val book = store.book(ins.bookId)
                Column(
                    modifier = Modifier.card().clickable { book?.let { nav.push(Screen.Chapter(it, ins.chapter, study = true)) } },
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Only the kind "christ" selects the first prompt label; every other
                        // value, unknown ones included, shows the second.
                        Text(
                            "${tr(ins.bookName)} ${ins.chapter} · " +
                                    tr(if (ins.kind == "christ") "这段怎样指向基督" else "此刻圣灵光照了什么"),
                            color = Palette.clayD, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                        )
                        // The weighted spacer takes the free width and pushes the heart icon to
                        // the right edge.
                        Spacer(Modifier.weight(1f))
                        // The heart appears only for insights whose keep flag is set.
                        if (ins.keep) Icon(Icons.Filled.Favorite, null, modifier = Modifier.size(12.dp), tint = Palette.amberD)
                    }
                    // Insight text has no line limit, so the full entry shows, unlike the
                    // three-line cap on highlights.
                    Text(ins.text, color = Palette.ink, fontSize = 16.sp, fontFamily = Song, lineHeight = 24.sp)
                }
            }
        }
    }
}
