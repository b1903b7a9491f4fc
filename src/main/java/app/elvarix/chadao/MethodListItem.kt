/*
 * Draws one MethodDoc entry as a clickable card; a tap pushes a MethodDocPage screen built from
 * the doc's id and title onto nav. The entry at i is cast to MethodDoc without a check, so any
 * other item type throws. The title is always shown.
 */
package app.elvarix.chadao

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MethodListItem(private val items: List<Any?>, private val nav: Nav) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val d = items[i] as MethodDoc
        Column(
            Modifier.padding(bottom = 10.dp)
                .card(14)
                .clickable { nav.push(Screen.MethodDocPage(d.id, d.title)) },
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(d.title, color = Palette.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = Ming)
            // The summary goes through inlineMarkdown and is cut to two lines; an empty summary
            // skips this Text, so the card holds only the title.
            if (d.summary.isNotEmpty()) {
                Text(
                    inlineMarkdown(d.summary),
                    color = Palette.ink2, fontSize = 12.sp, fontFamily = Song, lineHeight = 18.sp,
                    maxLines = 2,
                )
            }
        }
    }
}
