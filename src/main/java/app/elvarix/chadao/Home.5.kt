package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun Rule(no: String, emphasized: String, key: String, ref: String, quote: String) {
    val store = LocalStore.current
    val nav = LocalNav.current
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.size(22.dp).background(Palette.clayD, CircleShape), contentAlignment = Alignment.Center) {
            Text(no, color = Palette.onClay, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = song)
        }
        Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
            Text(emphasize(emphasized, key), color = Palette.ink, fontSize = 15.sp, fontFamily = song, lineHeight = 23.sp)
            // The citation is resolved against the first book only; tapping it opens the cited chapter.
            val parsed = store.books.firstOrNull()?.let { store.parseRefs(ref, it).firstOrNull() }
            // The reference fills {0} and the quote fills {1}, so the quote follows the reference
            // inside corner brackets.
            val refLabel = tr("{0}「{1}」", ref, quote)
            Text(
                refLabel,
                modifier = if (parsed == null) Modifier else Modifier.clickable {
                    // Passes null as the starting verse when the parsed reference lists no verses.
                    nav.push(Screen.Chapter(parsed.book, parsed.chapter, parsed.verses.firstOrNull()))
                },
                color = Palette.amberD, fontSize = 12.sp, fontFamily = song, lineHeight = 18.sp,
            )
        }
    }
}
