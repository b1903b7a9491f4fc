/*
 * Builds three list screens, one searching verse text and study questions, one for favorites and
 * one for notes, plus a dialog for editing one verse's note. Each screen reads the store, user
 * data and navigator from composition locals, and tapping a result or entry calls nav.open with
 * that book and chapter. Search results are recomputed from the trimmed query and the selected
 * tab, then drawn as cards with every match highlighted by marked. Favorites and notes are read
 * straight from the user object and sorted on each recomposition. NoteEditor writes edits back
 * through setNote.
 */
package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 搜索 / 收藏 / 笔记

@Composable
fun SearchScreen() {
    val store = LocalStore.current
    val nav = LocalNav.current
    // query and mode use rememberSaveable so the typed text and the chosen tab survive
    // configuration changes; hits are not saved but recomputed from them.
    var query by rememberSaveable { mutableStateOf("") }
    var mode by rememberSaveable { mutableIntStateOf(0) } // 0 经文 1 问题
    val focus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    // Matching uses the trimmed text, so "  爱 " searches for "爱" and a query of only spaces counts
    // as empty, while the field itself keeps the untrimmed text.
    val q = query.trim()
    // Keyed on q and mode, the scan runs again only when the trimmed query or the tab changes; a
    // change in the store alone does not trigger a rescan.
    val hits = remember(q, mode) {
        if (q.isEmpty()) emptyList()
        else if (mode == 0) verseHits(store, q) else questionHits(store, q)
    }
    // Runs once when the screen enters composition, after the focusRequester below is attached, so
    // the field starts focused.
    LaunchedEffect(Unit) { focus.requestFocus() }

    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
    ) {
        Bar(tr("搜索"))
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Parch.surface, RoundedCornerShape(12.dp))
                    .border(1.dp, Parch.border, RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Search, null, tint = Parch.muted)
                // Results update on every keystroke, so the IME search action only clears focus to
                // dismiss the keyboard.
                TextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focus),
                    singleLine = true,
                    placeholder = {
                        Text(
                            "搜索关键词（如：爱、信心、恩典）",
                            maxLines = 1,
                        )
                    },
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onAny = { focusManager.clearFocus() }),
                )
                // The clear button follows the raw text, so it still shows for a query of only
                // spaces even though no search runs.
                if (query.isNotEmpty()) {
                    IconButton(onClick = { query = "" }) {
                        Icon(Icons.Filled.Close, null, tint = Parch.muted)
                    }
                }
            }
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // Each label's index is the mode value it selects, and itemShape is given the
                // count 2, which must match the list size if labels are added.
                listOf("经文", "问题").forEachIndexed { i, l ->
                    SegmentedButton(
                        selected = mode == i,
                        onClick = { mode = i },
                        shape = SegmentedButtonDefaults.itemShape(i, 2),
                    ) { Text(tr(l)) }
                }
            }
        }

        // Results scroll in their own LazyColumn while the search field and tabs above stay fixed.
        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when {
                q.isEmpty() -> item {
                    Empty(
                        title = if (Lang.isEnglish) "Search Bible text or study questions." else "搜索经文原文，或研读里的问与答。",
                        desc = if (Lang.isEnglish) "Text results open directly to the verse." else "按“经文”查原文匹配，按“问题”查问题和答案。",
                    )
                }
                else -> {
                    item {
                        // Only the verse scan is capped: verseHits stops at 300, so in mode 0 a
                        // size of 300 shows the narrowing hint instead of a count. Question
                        // results always show their count.
                        Text(
                            if (mode != 0 || hits.size < 300) "${hits.size} " + tr("条结果") else tr("已显示前 300 条，请更具体"),
                            fontSize = 12.sp, color = Parch.muted,
                        )
                    }
                    // Each hit kind builds its own label; both open the chapter through nav.open,
                    // not a single verse.
                    items(hits) { h ->
                        when (h) {
                            is VerseHit -> ResultCard(
                                label = tr(h.bookName) + " " + h.key.chapter + ":" + h.key.verse,
                                body = h.text,
                                q = q,
                                onClick = { nav.open(h.key.book, h.key.chapter) },
                            )
                            is QuestionHit -> ResultCard(
                                label = tr(h.book.name) + " " + tr("第") + h.chapter + tr("章") + " · " + tr(h.kind),
                                body = h.text,
                                q = q,
                                onClick = { nav.open(h.book.id, h.chapter) },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun ResultCard(label: String, body: String, q: String, onClick: () -> Unit) {
    Column(
        Modifier
            .card(12)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Parch.accent)
        // For a question found through its expected answer, body holds only the question text, so
        // no span may be highlighted.
        Text(marked(body, q, Parch.accent), fontSize = 17.sp, color = Parch.ink)
    }
}

// Highlights every occurrence of q in text.
private fun marked(text: String, q: String, highlight: Color): AnnotatedString =
    buildAnnotatedString {
        // Walks text left to right. Each match appends the plain text before it, then q in bold
        // over a translucent highlight, and the search resumes after it. For text "abcab" and q
        // "ab": idx 0 gives "" then [ab], i=2; idx 3 gives "c" then [ab], i=5; indexOf then
        // returns -1 and the empty tail is appended.
        var i = 0
        while (true) {
            val idx = text.indexOf(q, i)
            if (idx < 0) break
            append(text.substring(i, idx))
            withStyle(
                SpanStyle(fontWeight = FontWeight.SemiBold, background = highlight.copy(alpha = 0.25f)),
            ) { append(q) }
            // Advancing past the whole match keeps highlights from overlapping; with q "aa" in
            // "aaa" only the first two characters are marked.
            i = idx + q.length
        }
        append(text.substring(i))
    }

/**
 * Scans books in store order, chapters 1 through b.chapters, then verses in list order, and
 * returns as soon as 300 hits are collected.
 */
private fun verseHits(store: Store, q: String): List<Hit> {
    val out = mutableListOf<Hit>()
    for (b in store.books) {
        for (c in 1..b.chapters) {
            store.verses(b, c).forEachIndexed { i, t ->
                if (t.contains(q)) {
                    // Verse numbers are 1-based: the verse at list index 0 becomes verse 1.
                    out.add(VerseHit(VerseKey(b.id, c, i + 1), b.name, t))
                    if (out.size >= 300) return out
                }
            }
        }
    }
    return out
}

/**
 * Unlike the verse scan this has no cap. A question matches if its text or its expected answer
 * (null read as empty) contains q, and the hit keeps only the question text and the step kind.
 */
private fun questionHits(store: Store, q: String): List<Hit> {
    val out = mutableListOf<Hit>()
    for (b in store.books) {
        // Books without study material are skipped before any chapter is loaded.
        if (!store.hasStudy(b)) continue
        for (c in 1..b.chapters) {
            for (lesson in store.lessons(b, c)) {
                // If lessons(b, c) returns a lesson for every chapter it spans, this check reports
                // that lesson once, under the chapter where its passage starts.
                if (lesson.passage.start.chapter != c) continue
                for (st in lesson.flow) {
                    // A step with null questions contributes nothing.
                    for (qu in st.questions ?: emptyList()) {
                        if (qu.text.contains(q) || (qu.expectedAnswer ?: "").contains(q)) {
                            out.add(QuestionHit(b, c, st.kind, qu.text))
                        }
                    }
                }
            }
        }
    }
    return out
}

// ---- 收藏 ----

@Composable
fun FavoritesScreen() {
    val store = LocalStore.current
    val user = LocalUser.current
    val nav = LocalNav.current
    // Keys are ordered by their map values, largest first, and re-sorted from the current
    // favorites on every recomposition.
    val keys = user.favorites.entries
        .sortedByDescending { it.value }
        .map { it.key }

    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Bar(tr("收藏"))
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The empty message is a separate item; with no keys, items() adds nothing, so only
            // the message shows.
            if (keys.isEmpty()) {
                item {
                    Empty(
                        title = if (Lang.isEnglish) "No favorites yet." else "还没有收藏。",
                        desc = if (Lang.isEnglish) "Tap a verse and choose." else "点任一经文，选“收藏”。",
                    )
                }
            }
            // The item key joins book, chapter and verse so LazyColumn can keep each row's
            // identity when others are removed.
            items(keys, key = { it.book + it.chapter + ":" + it.verse }) { k ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .card()
                        .clickable { nav.open(k.book, k.chapter) },
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A book id the store does not resolve falls back to an empty name instead
                        // of failing.
                        val name = store.book(k.book)?.name ?: ""
                        Text(
                            tr(name) + " " + k.chapter + ":" + k.verse,
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Parch.accent,
                        )
                        Text(" ★", fontSize = 12.sp, color = Parch.accent)
                        Spacer(Modifier.weight(1f))
                        // Every listed key is already a favorite, so toggling it here removes it.
                        Text(
                            tr("删除"),
                            fontSize = 12.sp, color = Parch.muted,
                            modifier = Modifier.clickable { user.toggleFavorite(k) }.padding(6.dp),
                        )
                    }
                    Text(store.verseText(k), fontSize = 17.sp, color = Parch.ink)
                }
            }
        }
    }
}

// ---- 笔记 ----

@Composable
fun NotesScreen() {
    val store = LocalStore.current
    val user = LocalUser.current
    val nav = LocalNav.current
    // Holds the key of the note being edited. A non-null value shows NoteEditor below, and its
    // onDismiss sets this back to null to close it.
    var editing by remember { mutableStateOf<VerseKey?>(null) }
    // Notes are ordered by updated, largest first; the same value is printed as a timestamp at the
    // bottom of each card.
    val notes = user.notes.values.sortedByDescending { it.updated }
    // Keyed on Lang.code so the formatter's pattern and locale are rebuilt when the language
    // changes.
    val df = remember(Lang.code) {
        if (Lang.isEnglish) SimpleDateFormat("MMM d, yyyy HH:mm", Locale.US)
        else SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA)
    }

    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Bar(tr("笔记"))
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (notes.isEmpty()) {
                item {
                    Empty(
                        title = if (Lang.isEnglish) "No notes yet." else "还没有笔记。",
                        desc = if (Lang.isEnglish) "Add one from any verse." else "在任一经文点“笔记”。",
                    )
                }
            }
            items(notes, key = { it.key.book + it.key.chapter + ":" + it.key.verse }) { n ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .card()
                        .clickable { nav.open(n.key.book, n.key.chapter) },
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val name = store.book(n.key.book)?.name ?: ""
                        Text(
                            tr(name) + " " + n.key.chapter + ":" + n.key.verse,
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Parch.accent,
                        )
                        Spacer(Modifier.weight(1f))
                        Text(
                            tr("编辑"),
                            fontSize = 12.sp, color = Parch.accent,
                            modifier = Modifier
                                .clickable { editing = n.key }
                                .padding(6.dp),
                        )
                    }
                    Text(store.verseText(n.key), fontSize = 13.sp, color = Parch.muted)
                    Text(n.text, fontSize = 16.sp, lineHeight = 24.sp, color = Parch.ink)
                    // Date(Long) reads updated as milliseconds since the epoch.
                    Text(df.format(Date(n.updated)), fontSize = 11.sp, color = Parch.muted)
                }
            }
        }
    }
    // Composed after the Column so the dialog sits above the list, and only while editing is set.
    editing?.let { key -> NoteEditor(key) { editing = null } }
}

@Composable
fun NoteEditor(key: VerseKey, onDismiss: () -> Unit) {
    val store = LocalStore.current
    val user = LocalUser.current
    // Keyed on key, so opening the editor for a different verse reloads the draft from that
    // verse's note, or an empty string when it has none; edits stay local until Save.
    var body by remember(key) { mutableStateOf(user.notes[key]?.text ?: "") }
    // Save writes body through setNote and then dismisses. Cancel and tapping outside both call
    // onDismiss without writing, so the draft is dropped.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFFF5E8D0),
        confirmButton = {
            TextButton(onClick = {
                user.setNote(key, body)
                onDismiss()
            }) { Text(tr("保存")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("取消")) } },
        title = {
            val name = store.book(key.book)?.name ?: ""
            Text(
                tr(name) + " " + key.chapter + ":" + key.verse,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    store.verseText(key),
                    fontSize = 15.sp, color = Parch.muted,
                    modifier = Modifier.card(12),
                )
                OutlinedTextField(
                    value = body,
                    onValueChange = { body = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 140.dp),
                )
            }
        },
    )
}

// ---- 空态 ----

@Composable
private fun Empty(title: String, desc: String) {
    // The top padding sets the message below the bar instead of centering it in the list.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 60.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Parch.ink)
        Text(desc, fontSize = 13.sp, color = Parch.muted)
    }
}
