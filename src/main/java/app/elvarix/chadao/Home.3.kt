package app.elvarix.chadao

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HomeScreen() {
    val store = localStore.current
    val data = localUser.current
    val nav = localNav.current
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp).padding(bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            PageHeader(tr("查到"))
            ThemeVerse()
        }

        // Next upcoming plan session, or a prompt to set up a plan when there is none.
        val upcoming = upcoming(data, 1).firstOrNull()
        // The header action and the empty-state card both open the plans screen, so a plan can be
        // set up from either.
        Section(tr("查经日程"), tr("日历") to { nav.push(Screen.Plans) }) {
            if (upcoming == null) {
                Row(
                    Modifier.card().clickable { nav.push(Screen.Plans) },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(Icons.Filled.CalendarMonth, null, tint = Palette.clayD)
                    Column {
                        Text(tr("排一轮小组查经"), color = Palette.ink, fontFamily = Ming, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                        Text(tr("定好哪一卷、每次几章、星期几，整轮日期自动排开"), color = Palette.ink2, fontFamily = Song, fontSize = 13.sp)
                    }
                }
            } else {
                // Only one entry is asked of upcoming, so this card shows a single session even
                // when several are scheduled.
                NextSessionCard(upcoming)
            }
        }

        // Recently read chapters (up to six)
        val recent = data.recentChapters
        // With no recent chapters the whole section, title included, is left out rather than shown
        // empty.
        if (recent.isNotEmpty()) {
            Section(tr("最近看过")) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    recent.take(6).forEach { v ->
                        val book = store.book(v.bookId)
                        Row(
                            Modifier.card(12)
                                .clickable { book?.let { nav.push(Screen.Chapter(it, v.chapter, hasStudy = v.hasStudy)) } },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The book name goes through tr on its own before being placed into
                            // the chapter label.
                            Text(tr("{0} 第 {1} 章", tr(v.bookName), v.chapter), color = Palette.ink, fontFamily = Ming, fontSize = 16.sp)
                            Spacer(Modifier.weight(1f))
                            Icon(Icons.Filled.ChevronRight, null, tint = Palette.edge, modifier = Modifier.size(16.dp))
                        }
                    }
                }
            }
        }

        // Method comparison, followed by the tool note.
        Section(tr("方法对照")) { CompareChip() }
        ToolNote(strong = true)
    }
}
