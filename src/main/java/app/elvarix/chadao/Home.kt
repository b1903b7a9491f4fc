package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Root tab bar; the middle card reopens the most recently visited chapter.
@Composable fun RootTabs(current: Screen, select: (Screen) -> Unit) {
    val data = LocalUser.current;val store = LocalStore.current;val nav = LocalNav.current
    // An empty recent list gives null here, and the bar then shows only the four tabs.
    val visit = data.recentChapters.firstOrNull()
    // The row is only as wide as its content, and the Box centres it horizontally.
    Box(Modifier.fillMaxWidth().padding(bottom = 10.dp), contentAlignment = Alignment.Center) {
        Row(Modifier.background(Palette.card.copy(0.95f), RoundedCornerShape(32.dp)).border(1.dp, Palette.edge, RoundedCornerShape(32.dp)).padding(horizontal = 6.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Tab(tr("今天"), Icons.Filled.Home, current is Screen.Home) { select(Screen.Home) }
            Tab(tr("书目"), Icons.Filled.MenuBook, current is Screen.Books) { select(Screen.Books) }
            if (visit != null) {
                val info = store.book(visit.bookId)
                // The card pushes the chapter onto the navigation stack instead of calling select,
                // so the current tab stays as it is. When the stored book can no longer be found,
                // the card is still drawn but ignores taps.
                Column(Modifier.background(Palette.clay, RoundedCornerShape(18.dp)).clickable(enabled = info != null) { if (info != null) nav.push(Screen.Chapter(info, visit.chapter, hasStudy = visit.hasStudy)) }.width(72.dp).height(54.dp).padding(horizontal = 3.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.AutoStories, null, Modifier.size(18.dp), tint = Palette.onClay)
                    // The fixed 72dp width and maxLines = 1 keep a long book name from stretching
                    // the bar; overflow is cut off.
                    Text("${trShort(visit.bookName)} ${visit.chapter}", color = Palette.onClay, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
            }
            Tab(tr("日程"), Icons.Filled.CalendarMonth, current is Screen.Plans) { select(Screen.Plans) }
            Tab(tr("我的"), Icons.Filled.AccountCircle, current is Screen.StudyBook) { select(Screen.StudyBook) }
        }
    }
}
