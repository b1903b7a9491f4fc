/*
 * Lays out a Bible chapter as paragraphs of flowing verse text, and provides the pop-up bars for
 * marking a verse and picking a pen. paragraphsOf groups the verse numbers into Para runs using
 * the store's paragraph starts. ParagraphBible shows those runs in a lazy list and scrolls to the
 * spoken verse or to the lowest cited verse. VerseFlow builds one annotated string per run and
 * records each verse's character range. It then maps a tap position back to a verse through the
 * most recent text layout. MarkBar and PenBar change the pen and the current verse's highlight or
 * favorite state through LocalUser.
 */
package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Splits verses 1..vCount into paragraphs with sequential ids. For example, vCount 10 with starts
 * at 4 ("p"), 8 ("q") and 12 gives [1,2,3] "p", [4..7] "p" and [8,9,10] "q", because 12 is
 * dropped.
 */
internal fun paragraphsOf(st: Store, b: BookInfo, ch: Int, vCount: Int): List<Para> {
    // A zero or negative verse count yields no paragraphs at all.
    if (vCount <= 0) return emptyList()
    val starts = st.paragraphStarts(b, ch).filter { it.v in 1..vCount }
    // With no usable starts, the whole chapter becomes a single "p" paragraph with id 0.
    if (starts.isEmpty()) return listOf(Para(0, (1..vCount).toList(), "p"))
    val paras = mutableListOf<Para>()
    // Verses before the first start are gathered into a leading plain "p" paragraph.
    if (starts.first().v > 1) paras += Para(paras.size, (1 until starts.first().v).toList(), "p")
    starts.forEachIndexed { i, cur ->
        val end = if (i + 1 < starts.size) starts[i + 1].v - 1 else vCount
        // If two starts share a verse, the earlier one gets an empty range and is skipped, so the
        // later kind wins.
        if (cur.v <= end) paras += Para(paras.size, (cur.v..end).toList(), cur.k)
    }
    return paras
}

@Composable
fun ParagraphBible(
    book: BookInfo, chapter: Int, mode: BibleMode, cited: Set<Int>, speaking: Int?,
    pen: Pen, penOn: Boolean, canJump: Boolean,
    onVerse: (Int) -> Unit, onBar: (VerseKey) -> Unit, modifier: Modifier = Modifier,
) {
    val st = LocalStore.current
    val zh = st.verses(book, chapter)
    // The parallel English verses are loaded only when the mode shows English; otherwise the list
    // stays empty.
    val en = if (mode.showsEn) st.parallelVerses(book, chapter) else emptyList()
    val heads = st.headings(book, chapter)
    // Paragraphs are recomputed only when the book id, the chapter or the verse count changes.
    val paras = remember(book.id, chapter, zh.size) { paragraphsOf(st, book, chapter, zh.size) }
    val listState = rememberLazyListState()
    LaunchedEffect(cited, speaking) {
        // The spoken verse takes priority over the cited ones; with neither present, the effect
        // ends without scrolling.
        val target = speaking ?: cited.minOrNull() ?: return@LaunchedEffect
        // Finds the paragraph containing the target verse, giving -1 when no paragraph holds it.
        val idx = paras.indexOfFirst { target in it.verses }
        // The paragraphs follow the "pray" and "online-status" items, so item indices are 2 ahead.
        if (idx >= 0) runCatching { listState.animateScrollToItem(idx + 2, 0) }
    }
    LazyColumn(
        modifier = modifier,
        state = listState,
        contentPadding = PaddingValues(18.dp, 8.dp, 18.dp, 120.dp),
    ) {
        item(key = "pray") {}
        item("online-status") { ParagraphBibleVerseStatus(st, book, chapter, mode)(this) }
        // Items are keyed by paragraph id, so a row keeps its state while the list around it
        // changes.
        items(paras.size, key = ParagraphBibleKey<Para>({ it.id }, paras), contentType = ParagraphBibleContentType(ParagraphBibleDefaultContentType, paras)) { index ->
            ParagraphBibleItem(
                index, paras, heads, mode, en, book, chapter, zh, cited, speaking,
                pen, penOn, canJump, onVerse, onBar,
            )
        }
        item("notice") { ParagraphBibleNotice(mode, st)(this) }
    }
}

/** 一段连排经文：每节用上标号+文字连成流动行；单击画线或跳转，双击画线并弹出标注条，长按弹出标注条。 */
@Composable
internal fun VerseFlow(
    book: BookInfo,
    chapter: Int,
    vnums: List<Int>,
    texts: List<String>,
    en: Boolean,
    mode: BibleMode,
    cited: Set<Int>,
    speaking: Int?,
    pen: Pen,
    penOn: Boolean,
    canJump: Boolean,
    onVerse: (Int) -> Unit,
    onBar: (VerseKey) -> Unit,
) {
    val u = LocalUser.current
    // Only English text shown alongside Chinese is drawn in the dimmer ink2 colour.
    val parallelDual = en && mode == BibleMode.both
    val color = if (parallelDual) Palette.ink2 else Palette.ink
    val numColor = Palette.ink2
    val citeColor = Palette.cite
    val speakColor = Palette.speak
    val fills = Pen.entries.associateWith { it.fill }
    // Holds verse-number-to-character-range pairs for the current string; it is shared between the
    // builder and verseAt.
    val ranges = remember { mutableStateListOf<Pair<Int, IntRange>>() }
    // The string is rebuilt, and ranges refilled, whenever the verses, citations, spoken verse,
    // highlights or mode change.
    val ann = remember(vnums, texts, cited, speaking, u.highlights, en, mode) {
        ranges.clear()
        buildAnnotatedString {
            for (v in vnums) {
                // Texts are indexed by verse minus one, and a missing or empty verse adds neither
                // a number nor a range.
                var body = texts.getOrNull(v - 1) ?: ""
                if (body.isEmpty()) continue
                withStyle(SpanStyle(color = numColor, fontSize = 11.sp, baselineShift = BaselineShift.Superscript)) {
                    append("$v ")
                }
                // The range starts after the superscript number, so it covers only the verse body.
                val start = length
                val hlPen = u.highlights[VerseKey(book.id, chapter, v)]?.color
                    ?.let { runCatching { Pen.valueOf(it) }.getOrNull() }
                // A user highlight wins except on English text shown alongside Chinese; after that
                // comes the spoken verse, then a cited one.
                val bg = when {
                    hlPen != null && !(mode.showsZh && en) -> {
                        fills[hlPen] ?: Color.Transparent
                    }

                    speaking != null && v == speaking -> speakColor
                    v in cited -> citeColor
                    else -> Color.Transparent
                }
                withStyle(
                    SpanStyle(
                        color = color,
                        fontSize = if (en) 15.sp else 17.sp,
                        background = bg,
                    ),
                ) {
                    // English bodies get a trailing space so that adjacent verses don't run
                    // together; the space falls inside the verse's range.
                    body = if (en) "$body " else body
                    append(body)
                }
                // For example, if "3 " is appended at length 10, the body starts at 12, and a
                // 5-character body records 3 to 12 until 17.
                ranges += v to (start until length)
            }
        }
    }
    val layoutHolder = remember { mutableStateOf<TextLayoutResult?>(null) }
    // Returns null until the first layout arrives. An offset in no range, such as on a verse
    // number, resolves to the last verse whose range ends at or before it.
    fun verseAt(o: Offset): Int? {
        val res = layoutHolder.value ?: return null
        val off = res.getOffsetForPosition(o)
        return ranges.firstOrNull { off in it.second }?.first
            ?: ranges.lastOrNull { it.second.last <= off }?.first
    }
    Text(
        ann,
        Modifier
            .fillMaxWidth()
            .pointerInput(ann, penOn, pen, canJump) {
                detectTapGestures(
                    onDoubleTap = { o ->
                        verseAt(o)?.let { v ->
                            val key = VerseKey(book.id, chapter, v)
                            // A double tap applies the current pen first and then opens the mark
                            // bar for that verse.
                            u.toggleHighlight(key, pen)
                            onBar(key)
                        }
                    },
                    onLongPress = { o ->
                        verseAt(o)?.let { onBar(VerseKey(book.id, chapter, it)) }
                    },
                    onTap = { o ->
                        verseAt(o)?.let { v ->
                            if (penOn) u.toggleHighlight(VerseKey(book.id, chapter, v), pen)
                            else if (canJump) onVerse(v)
                        }
                    },
                )
            },
        color = color,
        fontFamily = Song,
        lineHeight = if (en) 22.sp else 30.sp,
        onTextLayout = { layoutHolder.value = it },
    )
}

/** 标注弹出条：换笔画线、收藏、笔记。 */
@Composable
fun MarkBar(key: VerseKey, ref: String, pen: Pen, setPen: (Pen) -> Unit, onNote: () -> Unit, onClose: () -> Unit) {
    val u = LocalUser.current
    Surface(
        Modifier.padding(horizontal = 12.dp),
        shape = RoundedCornerShape(16.dp),
        color = Palette.card,
        shadowElevation = 8.dp,
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(ref, color = Palette.clayD, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song)
                Spacer(Modifier.weight(1f))
                IconButton(onClose) { Icon(Icons.Filled.Close, null, tint = Palette.ink2) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Pen.entries.forEach { p ->
                    val active = u.highlight(key) == p
                    Box(
                        Modifier
                            .size(30.dp)
                            .background(p.dot, CircleShape)
                            .clickable { setPen(p); u.toggleHighlight(key, p) },
                    ) {
                        if (active) Icon(Icons.Filled.Check, null, Modifier.align(Alignment.Center).size(16.dp), tint = Color.White)
                    }
                }
                Spacer(Modifier.weight(1f))
                // The favourite state read here picks both the star icon and its accessibility
                // label.
                val fav = u.isFavorite(key)
                IconButton(onClick = { u.toggleFavorite(key) }) {
                    Icon(
                        if (fav) Icons.Filled.Star else Icons.Outlined.StarBorder,
                        tr(if (fav) "取消收藏" else "收藏"),
                        tint = if (fav) Palette.clay else Palette.ink2,
                    )
                }
                IconButton(onNote) { Icon(Icons.Filled.AutoStories, null, tint = Palette.clayD) }
            }
        }
    }
}

/** 蜡笔条：精简色笔工具栏。 */
@Composable
fun PenBar(pen: Pen, setPen: (Pen) -> Unit, onClose: () -> Unit) {
    Surface(
        Modifier.padding(horizontal = 12.dp),
        shape = RoundedCornerShape(16.dp),
        color = Palette.card,
        shadowElevation = 8.dp,
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Brush, null, Modifier.size(16.dp), tint = Palette.clayD)
            Text(tr("点哪一节就画哪一节"), color = Palette.ink2, fontSize = 12.sp, fontFamily = Song)
            Spacer(Modifier.weight(1f))
            // These circles only select the pen and leave every verse's highlight unchanged.
            Pen.entries.forEach { p ->
                Box(
                    Modifier
                        .size(22.dp)
                        .background(p.dot, CircleShape)
                        .clickable { setPen(p) },
                ) {
                    if (p == pen) Icon(Icons.Filled.Check, null, Modifier.align(Alignment.Center).size(13.dp), tint = Color.White)
                }
            }
            TextButton(onClose) { Text(tr("完成"), fontFamily = Song, color = Palette.clayD) }
        }
    }
}
