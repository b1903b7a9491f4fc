/*
 * Renders one paragraph of a chapter as a lazy-list item. It first shows an optional section
 * heading, looked up by the paragraph's first verse. Then it shows the verses through VerseFlow,
 * laid out by the mode. In bilingual mode with English text present, each verse appears in Chinese
 * with its English directly below. Otherwise the Chinese block and the English block are each
 * shown whole, one after the other.
 */
package app.elvarix.chadao

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.ParagraphBibleItem(
    index: Int, items: List<Para>, heads: Map<Int, Heading>, mode: BibleMode,
    en: List<String>, book: BookInfo, chapter: Int, zh: List<String>, cited: Set<Int>,
    speaking: Int?, pen: Pen, penOn: Boolean, canJump: Boolean,
    onVerse: (Int) -> Unit, onBar: (VerseKey) -> Unit
) {
    val para = items[index]
    Column(Modifier.padding(start = para.indent.dp, bottom = 14.dp)) {
        // A paragraph with no verses looks up heading key 0.
        val head = heads[para.verses.firstOrNull() ?: 0]
        if (head != null) {
            // In English mode an empty English heading falls back to the Chinese heading.
            val headTxt = if (mode == BibleMode.en && head.en.isNotEmpty()) head.en else head.zh
            if (headTxt.isNotEmpty()) {
                // The paragraph with id 0 gets no top padding.
                Text(headTxt, color = Palette.clayD, fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold, fontFamily = Ming,
                    modifier = Modifier.padding(top = if (para.id == 0) 0.dp else 8.dp, bottom = 4.dp))
                if (mode == BibleMode.both && head.en.isNotEmpty())
                    Text(head.en, color = Palette.ink2, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
            }
        }
        // With an empty English list, bilingual mode takes the else branch instead.
        if (mode == BibleMode.both && en.isNotEmpty()) {
            // Bilingual verse-interleaved: each verse's ZH then EN right beneath it.
            para.verses.forEachIndexed { idx, v ->
                if (idx > 0) Spacer(Modifier.height(8.dp))
                // Each call gets a one-verse list, and the boolean marks whether this is the
                // English pass.
                VerseFlow(book, chapter, listOf(v), zh, false, mode, cited, speaking, pen, penOn, canJump, onVerse, onBar)
                Spacer(Modifier.height(2.dp))
                VerseFlow(book, chapter, listOf(v), en, true, mode, cited, speaking, pen, penOn, canJump, onVerse, onBar)
            }
        } else {
            if (mode.showsZh) VerseFlow(book, chapter, para.verses, zh, false, mode, cited, speaking, pen, penOn, canJump, onVerse, onBar)
            if (mode.showsEn && en.isNotEmpty()) { Spacer(Modifier.height(4.dp))
                VerseFlow(book, chapter, para.verses, en, true, mode, cited, speaking, pen, penOn, canJump, onVerse, onBar) }
        }
    }
}
