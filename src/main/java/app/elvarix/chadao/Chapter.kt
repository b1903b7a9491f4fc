/*
 * Draws the chapter reading screen: a toolbar for moving between chapters, the pen, reading aloud
 * and a menu, then a heading that can switch between Bible text and study view, then the content
 * with floating bars, and finally any open dialogs. ChapterScreen holds the screen state. It hands
 * some of that state, as MutableState holders, to the menu content so the menu can change it. Pen
 * mode, pen colour and field mode are read from prefs once and written back by effects. Playback
 * lives in Reader; the screen starts or stops it when the chapter changes and follows pendingNext
 * to move to the next chapter.
 */
package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Starting state comes from s: view begins at 1 (study) when s.study is set, and the selection
 * runs from s.verse through s.through inclusive. For example, verse 3 through 5 gives {3, 4, 5},
 * verse 3 alone gives {3}, and no verse gives an empty set.
 */
@Composable
fun ChapterScreen(s: Screen.Chapter) {
    val store = LocalStore.current
    val user = LocalUser.current
    val nav = LocalNav.current
    val reader = LocalReader.current
    val prefs = LocalPrefs.current
    // Saved with the page, so coming back from a page opened on top keeps the chapter turned to.
    val bookState = rememberSaveable(stateSaver = Saver<BookInfo, String>({ it.id }, { store.book(it) })) { mutableStateOf(s.book) }; var book by bookState
    // Unlike the remember state below, which starts afresh when the screen is recreated, the
    // chapter number survives recreation.
    val chState = rememberSaveable { mutableIntStateOf(s.chapter) }; var ch by chState
    var view by remember { mutableStateOf(if (s.study) 1 else 0) }
    var selected by remember { mutableStateOf(s.verse?.let { (it..(s.through ?: it)).toSet() } ?: emptySet<Int>()) }
    var noteVerse by remember { mutableStateOf<Int?>(null) }
    var mark by remember { mutableStateOf<VerseKey?>(null) }
    var editing by remember { mutableStateOf<VerseKey?>(null) }
    var pickerOpen by remember { mutableStateOf(false) }
    // The share and menu flags are kept as holders so ChapterMenuContent gets the same state
    // objects and its writes show up here.
    val shareState = remember { mutableStateOf(false) }; var shareOpen by shareState
    val menuState = remember { mutableStateOf(false) }; var menuOpen by menuState
    var autoRead by remember { mutableStateOf(false) }
    var stroking by remember { mutableStateOf(prefs.getBoolean("penMode", false)) }
    // A missing or unknown stored colour name makes valueOf throw, and runCatching then falls back
    // to yellow.
    var stroke by remember { mutableStateOf(runCatching { Pen.valueOf(prefs.getString("markColor", null) ?: "yellow") }.getOrDefault(Pen.yellow)) }
    val mode = store.bibleMode
    val fieldState = remember { mutableStateOf(prefs.getBoolean("fieldMode", false)) }; var field by fieldState
    // Each of these effects also runs on first composition, writing back the value just read.
    // After that, any toggle is saved with apply().
    LaunchedEffect(stroking) { prefs.edit().putBoolean("penMode", stroking).apply() }
    LaunchedEffect(stroke) { prefs.edit().putString("markColor", stroke.name).apply() }
    LaunchedEffect(field) { prefs.edit().putBoolean("fieldMode", field).apply() }
    // Lessons are fetched on every recomposition for the current book and chapter. An empty list
    // hides the tab switch and forces the Bible view.
    val lessons = store.lessons(book, ch)
    // A null target, meaning there is no chapter that way, does nothing. Selection and the note
    // filter are cleared before the switch so they do not carry into the new chapter, while view
    // is kept.
    fun go(target: Pair<BookInfo, Int>?) { target?.let { selected = emptySet(); noteVerse = null; book = it.first; ch = it.second } }
    // Runs on entry and on every book or chapter change. It records a visit with a timestamp and
    // whether lessons exist. autoRead is a one-shot flag set by the pendingNext handler, cleared
    // before reading starts. Otherwise, a reader still playing some other chapter is stopped, for
    // example after going from chapter 3 to 4 while chapter 3 plays.
    LaunchedEffect(book.id, ch) {
        user.visit(ChapterVisit(book.id, book.name, ch, lessons.isNotEmpty(), System.currentTimeMillis()))
        if (autoRead) { autoRead = false; reader.start(store, book, ch, mode) }
        else if (reader.playing && !reader.isReading(book.id, ch)) reader.stop()
    }
    // When the reader finishes a chapter, move on to the next one and keep reading.
    LaunchedEffect(reader.pendingNext) { if (!reader.pendingNext) return@LaunchedEffect; reader.pendingNext = false; val next = store.nextChapter(book, ch); if (next == null) reader.stop() else { autoRead = true; book = next.first; ch = next.second; selected = emptySet(); noteVerse = null } }
    Column(Modifier.fillMaxSize()) {
        Bar("", null) {
            // The neighbour is looked up again at click time, and the button is disabled while
            // there is none.
            IconButton(onClick = { go(store.prevChapter(book, ch)) }, enabled = store.prevChapter(book, ch) != null) { Icon(TbIcons.ChevronLeft, tr("上一章")) }
            IconButton(onClick = { go(store.nextChapter(book, ch)) }, enabled = store.nextChapter(book, ch) != null) { Icon(TbIcons.ChevronRight, tr("下一章")) }
            IconButton(onClick = { pickerOpen = true }) { Icon(TbIcons.List, tr("跳转章节")) }
            IconButton(onClick = { stroking = !stroking }) { PenIcon(stroking) }
            IconButton(onClick = { if (reader.isReading(book.id, ch)) reader.toggle() else reader.start(store, book, ch, mode) }) { ReadIcon(reader, book, ch) }
            Box {
                IconButton(onClick = { menuOpen = true }) { Icon(TbIcons.DotsV, tr("更多")) }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // The holders are passed as-is, not their values, so writes made in the menu
                    // land in this screen's menu, share, field, book and chapter state.
                    ChapterMenuContent(user, store, mode, reader, nav, menuState, shareState, fieldState, bookState, chState)
                }
            }
        }
        Box(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 6.dp)) {
            // The heading shows the translated book name and the chapter number, such as the name
            // followed by 3.
            Text(text = "${tr(book.name)} $ch", modifier = Modifier.align(Alignment.CenterStart), color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song)
            if (lessons.isNotEmpty()) {
                Row(modifier = Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Tab index 0 is the Bible and 1 is study, matching the values of view.
                    // Tapping a tab sets view to its index.
                    listOf(tr("圣经"), tr("查经")).forEachIndexed { index, name ->
                        val active = view == index
                        Text(name, color = if (active) Palette.onClay else Palette.ink2, fontSize = 14.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal, fontFamily = Song, modifier = Modifier.background(if (active) Palette.clay else Color.Transparent, RoundedCornerShape(8.dp)).clickable { view = index }.padding(horizontal = 16.dp, vertical = 6.dp))
                    }
                }
            }
        }
        // weight(1f) gives the content whatever height the bar and heading leave, so the bars
        // below float over its lower part.
        Box(modifier = Modifier.weight(1f)) {
            // The Bible also shows when view is 1 but the chapter has no lessons, for example
            // after moving from study view to a chapter without lessons.
            if (view == 0 || lessons.isEmpty()) {
                // The reading highlight is passed only when the reader is on this chapter. With the
                // pen off, a tap (when the chapter has lessons) clears the selection and opens study
                // view focused on that verse; a long press opens the mark bar.
                ParagraphBible(book, ch, mode, selected, if (reader.isReading(book.id, ch)) reader.verse else null, stroke, stroking, lessons.isNotEmpty(), onVerse = { selected = emptySet(); noteVerse = it; view = 1 }, onBar = { mark = it }, modifier = Modifier.fillMaxSize())
            } else {
                // noteVerse narrows the study notes. Citing verses selects them and flips back to
                // the Bible view.
                StudyView(lessons, book, ch, noteVerse, setFilter = { noteVerse = it }, onCite = { verses -> selected = verses; view = 0 })
            }
            // The floating bars stack 92dp above the bottom edge, in order: pen, reader, mark.
            Column(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 92.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                if (stroking) PenBar(stroke, setPen = { stroke = it }, onClose = { stroking = false })
                if (reader.isReading(book.id, ch)) ReadBar(reader)
                // The delegated var is copied into a local so the null check can smart-cast it.
                val marking = mark
                // The label reads like a reference, such as the book name then 3:16. The note
                // button opens NoteEditor for that key and leaves the mark bar open.
                if (marking != null) MarkBar(marking, "${tr(book.name)} ${marking.chapter}:${marking.verse}", stroke, setPen = { stroke = it }, onNote = { editing = marking }, onClose = { mark = null })
            }
        }
    }
    // The dialogs are composed after the Column, outside it.
    if (shareOpen) ShareSheet(book, ch) { shareOpen = false }
    // A pick closes the picker and then goes through go, so selection and the note filter are
    // cleared as with the arrows.
    if (pickerOpen) ChapterPicker(book, ch, onPick = { picked, number -> pickerOpen = false; go(picked to number) }, onDismiss = { pickerOpen = false })
    editing?.let { key -> NoteEditor(key) { editing = null } }
}

/**
 * Shows the current verse number when reader.verse is set, otherwise a generic reading label. The
 * icon follows reader.human. Its buttons pause or resume and stop playback.
 */
@Composable
fun ReadBar(reader: Reader) {
    Surface(modifier = Modifier.padding(horizontal = 12.dp), shape = RoundedCornerShape(16.dp), color = Palette.card, shadowElevation = 8.dp) {
        Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(if (reader.human) Icons.Filled.GraphicEq else Icons.Filled.VolumeUp, null, modifier = Modifier.size(16.dp), tint = Palette.clayD)
            Text(reader.verse?.let { tr("第 {0} 节", it) } ?: tr("朗读中"), color = Palette.ink2, fontSize = 12.sp, fontFamily = Song)
            IconButton(onClick = { reader.toggle() }, modifier = Modifier.size(32.dp)) { ReadBarPlayPauseIcon(reader) }
            IconButton(onClick = { reader.stop() }, modifier = Modifier.size(32.dp)) { Icon(Icons.Filled.Close, tr("停止")) }
        }
    }
}

/**
 * The left column lists every book and the right grid shows the chapters of the book in shown,
 * which starts as current. Tapping a book only changes shown; only a chapter number calls onPick.
 */
@Composable
fun ChapterPicker(current: BookInfo, chapter: Int, onPick: (BookInfo, Int) -> Unit, onDismiss: () -> Unit) {
    val store = LocalStore.current
    var shown by remember { mutableStateOf(current) }
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = onDismiss) { Text(tr("关闭")) } }, title = { Text(tr("跳转章节")) }, text = {
        Row(modifier = Modifier.height(420.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The books are keyed by id, and a highlight marks the book shown.
            LazyColumn(modifier = Modifier.width(132.dp)) { items(store.books, key = { it.id }) { book -> Text(tr(book.name), color = if (book.id == shown.id) Palette.clayD else Palette.ink, fontWeight = if (book.id == shown.id) FontWeight.SemiBold else FontWeight.Normal, fontFamily = Song, modifier = Modifier.fillMaxWidth().background(if (book.id == shown.id) Palette.clay else Color.Transparent, RoundedCornerShape(8.dp)).clickable { shown = book }.padding(vertical = 10.dp)) } }
            VerticalDivider()
            // Adaptive cells fit as many 52dp columns as the width allows.
            LazyVerticalGrid(columns = GridCells.Adaptive(52.dp), modifier = Modifier.padding(start = 10.dp)) {
                // The numbers run from 1 to shown.chapters, so a book with zero chapters gives an
                // empty grid.
                val numbers = (1..shown.chapters).toList()
                items(numbers) { number ->
                    // Only the chapter being read, in its own book, is marked.
                    val isCurrent = number == chapter && shown.id == current.id
                    // The pick passes shown, which may be a different book from current.
                    Text("$number", textAlign = TextAlign.Center, color = if (isCurrent) Palette.onClay else Palette.ink, fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal, modifier = Modifier.padding(4.dp).background(if (isCurrent) Palette.clay else Color.Transparent, RoundedCornerShape(8.dp)).clickable { onPick(shown, number) }.padding(vertical = 12.dp))
                }
            }
        }
    }, containerColor = Palette.card)
}

/**
 * The tint and description switch with on, and the icon stays the same.
 */
@Composable
fun PenIcon(on: Boolean) {
    Icon(Icons.Filled.Brush, tr(if (on) "收起画笔" else "画笔"), tint = if (on) Palette.clayD else LocalContentColor.current)
}

/** The toolbar's read button: pause or resume while this chapter is read, else start reading it. */
@Composable
fun ReadIcon(reader: Reader, book: BookInfo, chapter: Int) {
    // on holds only when the reader is on this chapter. The pause icon appears only while that
    // reading plays; a paused or idle reader shows the speaker icon.
    val on = reader.isReading(book.id, chapter)
    Icon(if (on && !reader.paused) Icons.Filled.Pause else Icons.Filled.VolumeUp,
        tr(if (!on) "朗读本章" else if (reader.paused) "继续" else "暂停"), tint = if (on) Palette.clayD else LocalContentColor.current)
}
