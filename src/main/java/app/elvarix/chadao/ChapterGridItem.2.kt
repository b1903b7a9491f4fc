package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One chapter tile in the chapter grid; chapters with lessons get a stronger accent border.
internal fun chapterGridItem(
    store: Store,
    book: BookInfo,
    nav: Nav,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val ch = index + 1
    val hasLessons = store.lessons(book, ch).isNotEmpty()
    Box(
        modifier = Modifier
            .height(46.dp)
            .background(
                Parch.surface,
                RoundedCornerShape(11.dp),
            )
            .border(
                width = if (hasLessons) 1.5.dp else 1.dp,
                color = if (hasLessons) Parch.accent.copy(alpha = 0.7f) else Parch.border,
                shape = RoundedCornerShape(11.dp),
            )
            .clickable(
                onClick = {
                    nav.push(Screen.Chapter(book, ch))
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Grid indices start at 0, so ch = index + 1 and item 0 shows chapter 1. The same ch
        // drives the lessons lookup, the border accent and the pushed Chapter screen, so the
        // tile's number, styling and destination always agree.
        Text(
            text = ch.toString(),
            color = Parch.ink,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
