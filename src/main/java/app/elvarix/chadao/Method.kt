/*
 * Renders a library of method documents with Compose. The list screen builds document entries from
 * the content library and, on tap, pushes a page carrying the entry's id and title. The doc screen
 * builds that id's blocks and hands each one to a renderer that picks a layout from the block's
 * type tag. Paragraph, list, quote and table text goes through a small inline parser that turns
 * double-asterisk spans into bold and backtick spans into monospace. Headings and code blocks show
 * their text as is.
 */
package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 行内 Markdown：**粗体** 与 `等宽` */
fun inlineMarkdown(s: String): AnnotatedString = buildAnnotatedString {
    // i is the scan position. Each pass appends the plain text up to the nearest marker, then one
    // styled span, and moves i past that span's closing marker.
    var i = 0
    while (i < s.length) {
        val boldAt = s.indexOf("**", i)
        val codeAt = s.indexOf('`', i)
        // Takes whichever marker comes first, with -1 meaning neither is left. For example, in
        // "a`b`**c**" boldAt is 4 and codeAt is 1, so next is 1 and the code span is handled
        // first.
        val next = listOf(boldAt, codeAt).filter { it >= 0 }.minOrNull() ?: -1
        if (next < 0) { append(s.substring(i)); break }

        append(s.substring(i, next))
        // A backtick and an asterisk pair can never start at the same index, so equality here
        // means bold is the nearest marker.
        if (next == boldAt) {
            // The closing search starts after the opening pair, so "****" yields an empty bold
            // span and sets i to 4.
            val end = s.indexOf("**", next + 2)
            // An unclosed "**" is appended literally together with the rest of the string, and
            // parsing stops. Any backtick pairs in that tail stay unstyled.
            if (end >= 0) {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(s.substring(next + 2, end)) }
                i = end + 2
            } else { append(s.substring(next)); break }
        } else {
            // Text between backticks is appended without looking for "**", so the two styles never
            // nest.
            val end = s.indexOf('`', next + 1)
            if (end >= 0) {
                withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(s.substring(next + 1, end)) }
                i = end + 1
            } else { append(s.substring(next)); break }
        }
    }
}

@Composable
fun MethodListScreen() {
    val content = LocalContentLib.current
    val nav = LocalNav.current
    // remember has no key, so the list is built once while this screen stays in composition, even
    // if LocalContentLib later provides a different value.
    val docs = remember { MethodLibrary.docs(content) }
    Column(Modifier.fillMaxSize()) {
        Bar(tr("方法"))
        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 120.dp),
        ) {
            item {
                Text(
                    tr("文字简短的修行入门，无须逐字诵读。据所患之忧逐条对治，或通读全篇，亦可逐段送礼，化作他人涤尘的方法。"),
                    fontSize = 13.sp, color = Palette.ink2, fontFamily = Song, lineHeight = 22.sp,
                    modifier = Modifier.padding(bottom = 10.dp, start = 2.dp),
                )
            }
            // The row shows tr(doc.title), but the raw doc.title is what travels to the doc page
            // and appears in its bar.
            items(docs) { doc ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 5.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Palette.card)
                        .border(0.5.dp, Palette.edge, RoundedCornerShape(10.dp))
                        .clickable { nav.push(Screen.MethodDocPage(doc.id, doc.title)) }
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(tr(doc.title), fontSize = 15.sp, color = Palette.ink, fontFamily = Ming)
                }
            }
        }
    }
}

@Composable
fun MethodDocScreen(id: String, title: String) {
    val content = LocalContentLib.current
    // Keyed on id only: opening a different document rebuilds the blocks, but a change of content
    // alone does not.
    val blocks = remember(id) { MethodLibrary.blocks(content, id) }
    Column(Modifier.fillMaxSize()) {
        Bar(title) { }
        LazyColumn(
            contentPadding = PaddingValues(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 120.dp),
        ) {
            itemsIndexed(blocks) { _, b -> MethodBlockView(b) }
        }
    }
}

@Composable
internal fun MethodBlockView(b: MethodBlock) {
    // A null text becomes an empty string, so a block without text still draws its bullet, number
    // or bar.
    val text = b.text.orEmpty()
    // A type tag that matches no branch renders nothing. A null text is handled the same way in
    // every branch.
    when (b.t) {
        "p" -> Text(
            inlineMarkdown(text), Modifier.fillMaxWidth().padding(vertical = 5.dp),
            Palette.ink, fontSize = 16.sp, fontFamily = Song, lineHeight = 27.sp,
        )

        "h1" -> Text(
            text, Modifier.padding(top = 10.dp, bottom = 8.dp),
            Palette.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = Ming, lineHeight = 36.sp,
        )

        "h2" -> Row(
            Modifier.padding(top = 20.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(Modifier.width(4.dp).height(20.dp).background(Palette.clayD, CircleShape))
            Text(text, fontSize = 19.sp, fontWeight = FontWeight.Bold, color = Palette.ink, fontFamily = Ming)
        }

        "h3" -> Text(
            text, Modifier.padding(top = 14.dp, bottom = 6.dp),
            Palette.clayD, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = Ming,
        )

        "hr" -> HorizontalDivider(Modifier.padding(vertical = 14.dp), color = Palette.edge)

        "li" -> Row(
            Modifier.fillMaxWidth().padding(start = ((b.level ?: 0) * 16).dp, top = 3.dp, bottom = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The row's start padding is level × 16dp, with a null level counted as 0, so level 2
            // indents by 32dp. The 9dp top padding lowers the dot toward the first text line.
            Box(Modifier.padding(top = 9.dp).size(5.dp).background(Palette.amberD, CircleShape))
            Text(
                inlineMarkdown(text), fontSize = 16.sp, color = Palette.ink,
                fontFamily = Song, lineHeight = 26.sp,
            )
        }

        "ol" -> Row(
            Modifier.fillMaxWidth().padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The number comes from the block itself, not from its position in the list, and a
            // missing num shows "1.".
            Text(
                "${b.num ?: 1}.", fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                color = Palette.amberD, fontFamily = Song,
            )
            Text(
                inlineMarkdown(text), fontSize = 16.sp, color = Palette.ink,
                fontFamily = Song, lineHeight = 26.sp,
            )
        }

        "code" -> Box(
            Modifier.fillMaxWidth().padding(vertical = 6.dp)
                .background(Palette.scripture, RoundedCornerShape(8.dp))
                .horizontalScroll(rememberScrollState())
                .padding(12.dp),
        ) {
            // Inside the horizontal scroll the text gets unbounded width, so long code lines
            // scroll sideways instead of wrapping. Markers inside the code are shown literally.
            Text(text, fontSize = 13.sp, color = Palette.ink, fontFamily = FontFamily.Monospace)
        }

        "quote" -> Row(
            Modifier.fillMaxWidth().padding(vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(Modifier.width(3.dp).heightIn(min = 20.dp).background(Palette.edge, CircleShape))
            Text(
                inlineMarkdown(text),
                Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
                fontSize = 15.sp, color = Palette.ink2, fontFamily = Song, lineHeight = 25.sp,
            )
        }

        "table" -> MethodTable(b.head.orEmpty(), b.rows.orEmpty())
    }
}

@Composable
private fun MethodTable(head: List<String>, rows: List<List<String>>) {
    val hScroll = rememberScrollState()
    // The whole table scrolls sideways as one unit, because every cell has a fixed width. Missing
    // head or rows arrive as empty lists.
    Box(Modifier.padding(vertical = 8.dp).horizontalScroll(hScroll)) {
        Column(
            Modifier.background(Parch.surface, RoundedCornerShape(8.dp)),
        ) {
            // The header row is always drawn, even when head is empty.
            TableRow(head, header = true)
            rows.forEachIndexed { i, row ->
                HorizontalDivider(color = Palette.edge)
                // i counts body rows from 0, so the first, third and fifth body rows get the
                // shaded background. Each body row is preceded by a divider.
                TableRow(row, header = false, highlighted = i % 2 == 0)
            }
        }
    }
}

@Composable
private fun TableRow(cells: List<String>, header: Boolean, highlighted: Boolean = false) {
    Row(
        Modifier.background(if (highlighted) Palette.ground.copy(alpha = 0.4f) else Color.Transparent),
        verticalAlignment = Alignment.Top,
    ) {
        // Cells are not padded to the header's count, so a row with fewer cells ends early. The
        // 1dp separator drawn before every cell except the first has a fixed 48dp height, whatever
        // the height of the cells beside it.
        cells.forEachIndexed { i, cell ->
            if (i > 0) Box(Modifier.width(1.dp).height(48.dp).background(Palette.edge))
            // Each cell is 168dp wide. A three-column row is therefore 3 × 168 + 2 × 1 = 506dp,
            // and this width is why the surrounding box scrolls.
            Text(
                inlineMarkdown(cell),
                Modifier.width(168.dp).padding(horizontal = 10.dp, vertical = 9.dp),
                fontSize = 12.sp,
                fontWeight = if (header) FontWeight.SemiBold else FontWeight.Normal,
                color = if (header) Palette.ink else Palette.ink2,
                fontFamily = Song, lineHeight = 18.sp,
            )
        }
    }
}
