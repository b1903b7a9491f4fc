/*
 * Renders a chapter's study lessons as one scrolling list: lesson headers, each step as a
 * collapsible section, each question as a card that can reveal cited scripture and a reference
 * answer, and closing reflection cards. StudyView walks lessons and steps and keeps a running
 * question count, so that numbering stays stable when a verse filter hides questions. It passes
 * that count to StepSection as an offset, and StepSection passes each question's number to
 * QuestionRow. Store, user data and preferences come from composition locals, and question cards,
 * favourites, highlights and insights are written back through the user object. onCite receives
 * sets of verse numbers from basis texts and chapter-map sections.
 */
package app.elvarix.chadao

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit

/**
 * Lays out every lesson of the chapter, or, when filter holds a verse number, only the questions
 * whose citations include that verse.
 */
@Composable
fun StudyView(lessons: List<Lesson>, book: BookInfo, chapter: Int,
              filter: Int?, setFilter: (Int?) -> Unit,
              onCite: (Set<Int>) -> Unit) {
    val store = LocalStore.current
    val user = LocalUser.current
    val prefs = LocalPrefs.current
    // Read from preferences on each composition and passed down, so that in field mode every step
    // and question starts collapsed.
    val fieldMode = prefs.getBoolean("fieldMode", false)
    // With no lessons it shows the placeholder and returns before the effect below, so no read
    // mark is saved.
    if (lessons.isEmpty()) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
               horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.MenuBook, null, Modifier.size(44.dp), tint = Parch.muted)
            Text(tr("这一章还没有查经"), Modifier.padding(top = 10.dp),
                color = Parch.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = Ming)
        }
        return
    }
    // Keyed on the first lesson's id, so this runs when the list first appears and again only if a
    // different lesson comes first. An existing mark keeps its step, question number and done
    // flag. A new mark gets the first step's kind (or "开场"), question 0 and not done. The
    // timestamp is refreshed on every run.
    LaunchedEffect(lessons.first().id) {
        val l = lessons.first(); val m = user.mark(l.id)
        user.saveMark(ReadMark(l.id, book.id, book.name, chapter, l.title,
            m?.stepKind ?: l.flow.firstOrNull()?.kind ?: "开场",
            m?.questionNumber ?: 0, l.questionCount, m?.done ?: false, System.currentTimeMillis()))
    }

    LazyColumn(contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 130.dp),
               verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The filter header appears only in filtered mode, while lesson headers, closing cards and
        // the tool note appear only without a filter.
        if (filter != null)
            item { FilterHeader(filter, setFilter) }
        lessons.forEach { lesson ->
            if (filter == null) item(key = "h-${lesson.id}") { LessonHeader(lesson, onCite) }
            // Restarts at 0 for each lesson, so numbers count from 1 within a lesson.
            var qN = 0
            lesson.flow.forEachIndexed { index, step ->
                val qs = step.questions.orEmpty()
                // Without a filter, every question of the step stays visible; with one, only
                // questions whose cited verse set contains that verse number stay.
                val visible = qs.filter { filter == null || store.cites(it, book, chapter).contains(filter) }
                // Steps of kind "承诺" never get a section, and with a filter a step with no
                // matching question is dropped. Their questions still count below, so later
                // numbers do not shift.
                if (step.kind != "承诺" && (filter == null || visible.isNotEmpty())) {
                    // The filter is part of the key, so filtered and unfiltered rows of the same
                    // step are separate items and do not share remembered state. The item is
                    // composed later, so it takes the count as it stands now.
                    val offset = qN
                    item(key = "s-${lesson.id}-$index-$filter") {
                        StepSection(step, visible, book, chapter, lesson.id, offset,
                                    LocalUser.current.completed(lesson.id, step.kind), fieldMode, onCite)
                    }
                }
                // Counts the step's full list, not the visible one. Steps with 3 and 2 questions
                // give offsets 0 and 3, and the second question of the second step is numbered 5.
                qN += qs.size
            }
        }
        // Closing cards hold per-chapter insights, so they appear once after all lessons.
        if (filter == null) item(key = "closing") { ClosingCards(book, chapter) }
        if (filter == null) item(key = "tool-note", content = ComposableSingletons.Study.toolNoteItem)
    }
}

/**
 * A header row toggles a section that shows the leader note and the given questions. done is
 * passed in from the user's completion record for this lesson and step.
 */
@Composable
fun StepSection(step: Step, questions: List<Question>, book: BookInfo, chapter: Int,
                lessonId: String, numberOffset: Int, done: Boolean, fieldMode: Boolean,
                onCite: (Set<Int>) -> Unit) {
    // The tone chosen by step kind supplies the header icon and its alpha.
    val tone = Tone.of(step.kind)
    // When true the leader note and the questions are shown
    var expanded by remember(step.kind, lessonId) { mutableStateOf(!fieldMode && !done) }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(tone.icon, null, Modifier.size(20.dp), tint = Palette.clayD.copy(alpha = tone.emphasis))
            Spacer(Modifier.width(8.dp))
            Text(tr(step.kind), color = Palette.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song)
            Spacer(Modifier.width(8.dp))
            if (questions.isNotEmpty())
                // Counts only the questions passed in, which under a filter may be fewer than the
                // step holds.
                Text(tr("{0} 题", questions.size),
                     color = Palette.ink2, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null,
                 tint = Palette.ink2)
        }
        // This sits outside AnimatedVisibility, so the note appears and disappears without the
        // animation the questions get.
        step.leaderNote?.takeIf { expanded && it.isNotBlank() }?.let { note ->
            Text(richText(note), color = Palette.ink2, fontSize = 14.sp, fontFamily = Song,
                 modifier = Modifier.padding(bottom = 8.dp))
        }
        AnimatedVisibility(visible = expanded) {
            // Example: with offset 3, the second question of the step is numbered 3 + 1 + 1 = 5,
            // whether or not the first is filtered out.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The offset is 0-based, so 1 is added to number questions from 1. A question is
                // numbered by its place in the whole step, which a filter may have shortened.
                questions.forEach { q ->
                    QuestionRow(q, numberOffset + step.questions.orEmpty().indexOfFirst { it === q } + 1, tone, book, chapter, lessonId,
                                step.kind, fieldMode, onCite)
                }
            }
        }
    }
}

/**
 * A question card, keyed to the user's saved card by lesson id and displayed number. It shows the
 * question, its textual basis, any favourite star and highlight, and opens to cited verses and the
 * reference answer.
 */
@Composable
fun QuestionRow(q: Question, number: Int, tone: Tone, book: BookInfo, chapter: Int,
                lessonId: String, stepKind: String, fieldMode: Boolean,
                onCite: (Set<Int>) -> Unit) {
    val store = LocalStore.current
    val user = LocalUser.current
    val prefs = LocalPrefs.current
    // Open by default unless in field mode or the step kind is "观察". It is keyed on number and
    // lesson, so a card that gets a new number resets.
    var open by remember(number, lessonId) { mutableStateOf(!fieldMode && stepKind != "观察") }
    // Whether the favourite and highlight menu is shown.
    var menu by remember { mutableStateOf(false) }
    // The number is the question's place in the full lesson, so the same saved card is found with
    // or without a filter.
    val qk = QKey(lessonId, number)
    val card = user.card(qk)
    val cites = store.cites(q, book, chapter)
    val refs = store.parseRefs(q.textualBasis, book)
    // A stored colour that names no Pen entry gives null, and the card keeps the plain surface
    // background.
    val paint = card?.color?.let { runCatching { Pen.valueOf(it) }.getOrNull() }
    val shape = RoundedCornerShape(12.dp)
    Box {
        Row(Modifier.fillMaxWidth().clip(shape).background(paint?.fill ?: Parch.surface)
                .border(1.dp, Parch.border, shape).clickable { open = !open }.padding(16.dp),
            verticalAlignment = Alignment.Top) {
            Box(Modifier.size(26.dp).background(Palette.edge.copy(.35f), CircleShape),
                contentAlignment = Alignment.Center) {
                Text("$number", color = Palette.ink2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                Text(richText(q.text), color = Palette.ink, fontSize = 17.sp, fontFamily = Song,
                     lineHeight = 26.sp)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Only an indicator that an answer exists; tapping anywhere on the card
                    // toggles open.
                    if (q.expectedAnswer != null)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null,
                                 Modifier.size(14.dp), tint = Palette.amberD)
                            Text(tr("参考思路"), color = Palette.amberD, fontSize = 13.sp, fontFamily = Song)
                        }
                    // Tapping the basis text reports the question's cited verses, and does nothing
                    // when it cites none.
                    q.textualBasis?.let { basis ->
                        Text(basis, color = Palette.ink2, fontSize = 13.sp, fontFamily = Song,
                             modifier = Modifier.clickable { if (cites.isNotEmpty()) onCite(cites) })
                    }
                    Spacer(Modifier.weight(1f))
                    if (card?.favorite == true)
                        Icon(Icons.Filled.Star, null, Modifier.size(14.dp), tint = Palette.amberD)
                    IconButton(onClick = { menu = true }, modifier = Modifier.size(24.dp),
                               content = ComposableSingletons.Study.moreIcon)
                }
                // Parsed references are shown only while the card is open.
                if (open && refs.isNotEmpty()) {
                    Column(Modifier.fillMaxWidth().background(Palette.scripture, RoundedCornerShape(8.dp))
                            .padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each heading is chapter:first verse, plus "-last" when there are
                        // several. Verses [16,17,18] of chapter 3 read "3:16-18", and [16] reads
                        // "3:16".
                        refs.forEach { r ->
                            Text("${tr(r.book.name)} ${r.chapter}:${r.verses.firstOrNull()}${if (r.verses.size > 1) "-${r.verses.last()}" else ""}",
                                color = Palette.clayD, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song)
                            Text(buildAnnotatedString {
                                r.verses.forEach { v ->
                                    val txt = store.verseText(VerseKey(r.book.id, r.chapter, v))
                                    // A verse with no stored text is left out entirely,
                                    // superscript number included.
                                    if (txt.isEmpty()) return@forEach
                                    withStyle(SpanStyle(color = Palette.ink2, fontSize = 10.sp,
                                                        baselineShift = BaselineShift.Superscript)) { append("$v ") }
                                    withStyle(SpanStyle(color = Palette.ink, fontSize = 15.sp)) { append(txt) }
                                }
                            }, fontFamily = Song, lineHeight = 24.sp)
                        }
                    }
                }
                // The reference answer also shows only while open.
                if (open && q.expectedAnswer != null)
                    Text(richText(q.expectedAnswer), color = Palette.ink, fontSize = 15.sp, fontFamily = Song,
                         lineHeight = 23.sp, modifier = Modifier.fillMaxWidth()
                             .background(Palette.amberBg.copy(.7f), RoundedCornerShape(8.dp)).padding(12.dp))
            }
        }
        // The menu is anchored in the Box over the card.
        DropdownMenu(menu, { menu = false }) {
            // A snapshot carrying the card's current colour, favourite flag and the time now; the
            // user's toggle methods decide the resulting state.
            val k = QuestionCard(qk, book.id, book.name, chapter, stepKind,
                                 q.text, card?.color, card?.favorite ?: false, System.currentTimeMillis())
            DropdownMenuItem(
                { FavoriteMenuLabel(card) },
                { user.toggleQuestionFavorite(k); menu = false },
                leadingIcon = ComposableSingletons.Study.starIcon)
            // One menu entry for each Pen, each toggling that highlight on the card.
            Pen.entries.forEach { pen ->
                DropdownMenuItem(
                    { PenMenuLabel(pen) },
                    {
                        user.toggleQuestionHighlight(k, pen)
                        // The pen chosen last is also stored in preferences under "markColor".
                        prefs.edit { putString("markColor", pen.name) }
                        menu = false
                    },
                    leadingIcon = { PenMenuSwatch(pen) })
            }
        }
    }
}

/**
 * Two reflection cards follow a chapter's lessons; their kinds "christ" and "light" are the keys
 * the insights are stored and filtered by.
 */
@Composable
fun ClosingCards(book: BookInfo, chapter: Int) {
    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(tr("查完这一章，停在两件事上"), color = Palette.ink2, fontSize = 12.sp,
             fontWeight = FontWeight.SemiBold, fontFamily = Song)
        InsightCard("christ", tr("这段怎样指向基督"), Icons.Filled.Add, tr("问「这段在神救赎故事的哪一环」，不要硬挤预表。诚实的答案常常是：这段显出人的罪与神的圣洁，所以我们需要一位救主。"), book, chapter)
        InsightCard("light", tr("此刻圣灵光照了什么"), Icons.Filled.LocalFireDepartment, tr("先安静一分钟再写。写下来的是领受和回应，不是「这节的意思是」——那是解释环节的事。"), book, chapter)
    }
}

/**
 * Lists the saved insights of one kind for this book and chapter, lets each be kept or removed,
 * and adds a new one from the text field.
 */
@Composable
private fun InsightCard(kind: String, title: String, icon: ImageVector, prompt: String,
                        book: BookInfo, chapter: Int) {
    val user = LocalUser.current
    // The draft lives only in this composition and is not saved until the check button is pressed.
    var text by remember { mutableStateOf("") }
    // Read from the user object on every recomposition, so additions and removals show at once.
    val list = user.insightsOf(book.id, chapter).filter { it.kind == kind }
    val shape = RoundedCornerShape(12.dp)
    Column(Modifier.fillMaxWidth()
            .background(Palette.clayBg.copy(.45f), shape)
            .border(1.dp, Palette.clay.copy(.25f), shape)
            .padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(icon, null, Modifier.size(16.dp), tint = Palette.clayD)
            Text(title, color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = Ming)
        }
        Text(prompt, color = Palette.ink2, fontSize = 14.sp, fontFamily = Song, lineHeight = 21.sp)
        list.forEach { item ->
            Row(Modifier.fillMaxWidth().background(Palette.scripture, RoundedCornerShape(8.dp)).padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Flips keep on a copy and hands the copy to updateInsight.
                IconButton(onClick = { user.updateInsight(item.copy(keep = !item.keep)) }, modifier = Modifier.size(24.dp)) {
                    Icon(Icons.Filled.Favorite, null, Modifier.size(14.dp),
                         tint = if (item.keep) Palette.amberD else Palette.edge)
                }
                Text(item.text, color = Palette.ink, fontSize = 15.sp, fontFamily = Song, lineHeight = 22.sp,
                     modifier = Modifier.weight(1f))
                // Removes by id, so the other insights in the list stay.
                IconButton(onClick = { user.removeInsight(item.id) }, modifier = Modifier.size(24.dp),
                           content = ComposableSingletons.Study.closeIcon)
            }
        }
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = text, onValueChange = { text = it }, modifier = Modifier.weight(1f),
                placeholder = {
                    Text(tr(if (kind == "christ") "写下这一段怎样指向祂…" else "写下此刻领受到的…"),
                         color = Palette.ink2, fontSize = 14.sp)
                },
                maxLines = 5,
                colors = OutlinedTextFieldDefaults.colors(
                    unfocusedContainerColor = Palette.card, focusedContainerColor = Palette.card,
                    focusedBorderColor = Palette.clay, unfocusedBorderColor = Palette.edge))
            // Saves, then clears the draft. The button is disabled while the text is blank, so
            // blank insights are never added.
            IconButton(onClick = { user.addInsight(kind, book, chapter, text); text = "" },
                       enabled = text.isNotBlank()) {
                Icon(Icons.Filled.CheckCircle, null,
                     tint = if (text.isNotBlank()) Palette.clayD else Palette.edge)
            }
        }
    }
}

/** Header of a study view filtered to the questions citing one verse; 显示全部 drops the filter. */
@Composable
fun FilterHeader(filter: Int, setFilter: (Int?) -> Unit) {
    // The label names the filtered verse number.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(tr("只看引用第 {0} 节的题", filter), color = Palette.clayD, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
             fontFamily = Song, modifier = Modifier.weight(1f))
        // Clearing the filter through setFilter brings back the full view.
        TextButton(onClick = { setFilter(null) }, content = ComposableSingletons.Study.showAllLabel)
    }
}

/** A lesson's title, time, aim and objectives, and its chapter map; a section cites its verses. */
@Composable
fun LessonHeader(lesson: Lesson, onCite: (Set<Int>) -> Unit) {
    // Shown once per lesson, and only without a filter.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(lesson.title, color = Palette.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = Ming)
        // Shows the lesson's own question total, not a filtered count.
        Text(tr("约 {0} 分钟", lesson.plannedMinutes) + " · " + tr("{0} 题", lesson.questionCount),
             color = Palette.ink2, fontSize = 12.sp, fontFamily = Song)
        lesson.bigIdea?.let {
            Text(tr("本课要带出的"), color = Palette.amberD, fontSize = 12.sp, fontFamily = Song)
            Text(richText(it), color = Palette.ink, fontSize = 16.sp, fontFamily = Song, lineHeight = 24.sp)
        }
        // Each objective appears only if it is non-blank, in a fixed order after its label.
        lesson.objectives?.let { o ->
            listOf("脑" to o.head, "心" to o.heart, "手" to o.hands).forEach { (k, v) ->
                if (!v.isNullOrBlank()) Text(tr(k) + " · " + v, color = Palette.ink2, fontSize = 14.sp, fontFamily = Song)
            }
        }
        // A missing structure is treated as empty, and then the map heading is left out too.
        val map = lesson.structure.orEmpty()
        if (map.isNotEmpty()) {
            Text(tr("本章地图"), color = Palette.amberD, fontSize = 12.sp, fontFamily = Song)
            map.forEach { sec ->
                Text("${sec.verses}  ${sec.label}", color = Palette.clayD, fontSize = 14.sp, fontFamily = Song,
                     modifier = Modifier.clickable { sec.verseRange?.let { onCite(it.toSet()) } })
            }
        }
    }
}

/**
 * The label reads as remove or add, depending on whether the card is already a favourite.
 */
@Composable
fun FavoriteMenuLabel(card: QuestionCard?) { Text(tr(if (card?.favorite == true) "取消收藏" else "收藏这道题")) }

/**
 * Menu text for a pen, built from its translated label.
 */
@Composable
fun PenMenuLabel(pen: Pen) { Text(tr("画重点 · {0}", tr(pen.label))) }

/**
 * A small round swatch in the pen's dot colour.
 */
@Composable
fun PenMenuSwatch(pen: Pen) { Box(Modifier.size(16.dp).background(pen.dot, CircleShape)) }

