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
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 我的页：统计、入口卡片，以及笔记 / 领受 / 重点 / 收藏的摘要
@Composable
fun StudyBookScreen() {
    val store = LocalStore.current
    val data = LocalUser.current
    val nav = LocalNav.current
    val account = LocalAccount.current

    // Both paddings come after verticalScroll, so they belong to the scrolled content. The last
    // section can therefore scroll 110dp clear of the bottom edge.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        PageHeader(tr("我的"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Stat(tr("笔记"), data.notes.size)
            // The 重点 block below sums the same two collections, so its count matches this one.
            Stat(tr("重点"), data.highlights.size + data.markedQuestions.size)
            // This total also counts favoriteQuestions. The 收藏 block below counts only favorites
            // and chapterFavs, so the two numbers can differ.
            Stat(tr("收藏"), data.favorites.size + data.chapterFavs.size + data.favoriteQuestions.size)
            Stat(tr("领受"), data.insights.size)
        }
        // 账号行 → 账号详情页
        Row(
            Modifier.card(padding = 12.dp).clickable { nav.push(Screen.Account) },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.AccountCircle, null, Modifier.size(26.dp), tint = Palette.clayD)
            Column(Modifier.weight(1f)) {
                Text(account.name ?: tr("登录"), fontFamily = song, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Palette.ink)
                Text(account.email ?: tr("谷歌 / 邮箱验证码都行"), fontFamily = song, fontSize = 13.sp, color = Palette.ink2)
            }
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = Palette.edge)
        }

        // 方法论
        Row(
            Modifier.card(padding = 12.dp).clickable { nav.push(Screen.Method) },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.MenuBook, null, Modifier.size(20.dp), tint = Palette.clayD)
            Text(tr("方法论"), fontFamily = song, fontSize = 16.sp, color = Palette.ink)
            Spacer(Modifier.weight(1f))
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = Palette.edge)
        }

        // 分享
        ShareAppRow()

        // 内容库
        val content = LocalContentLib.current
        Row(
            Modifier.card(padding = 12.dp).clickable { nav.push(Screen.ContentLib) },
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Inventory2, null, Modifier.size(20.dp), tint = Palette.clayD)
            Text(tr("内容库"), fontFamily = song, fontSize = 16.sp, color = Palette.ink); Spacer(Modifier.weight(1f))
            val up = content.updateCount
            // Any count above zero turns the label amber and shows how many items have updates.
            // Otherwise the row invites a download.
            Text(if (up > 0) tr("{0} 个有更新", up) else tr("去下载"), fontFamily = song, fontSize = 13.sp, color = if (up > 0) Palette.amberD else Palette.ink2)
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = Palette.edge)
        }

        // 小组名单
        Row(
            Modifier.card(padding = 12.dp).clickable { nav.push(Screen.People) },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.People, null, Modifier.size(20.dp), tint = Palette.clayD)
            Text(tr("小组名单"), fontFamily = song, fontSize = 16.sp, color = Palette.ink)
            Spacer(Modifier.weight(1f))
            // An empty list shows a placeholder rather than "0 人".
            Text(if (data.people.isEmpty()) tr("还没有人") else tr("{0} 人", data.people.size), fontFamily = song, fontSize = 13.sp, color = Palette.ink2)
        }

        // 检查更新（手动触发）
        val updater = LocalUpdater.current
        // Tapping only starts a check. While it runs, the right-hand label shows progress in place
        // of the installed version.
        Row(
            Modifier.card(padding = 12.dp).clickable { updater.startCheck(true) },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Refresh, null, Modifier.size(20.dp), tint = Palette.clayD)
            Column(Modifier.weight(1f)) {
                Text(tr("检查更新"), fontFamily = song, fontSize = 16.sp, color = Palette.ink)
                // Only shown when the updater has a message, so the row's height changes with it.
                updater.message?.let { Text(it, fontFamily = song, fontSize = 13.sp, color = Palette.ink2) }
            }
            Text(if (updater.checking) tr("查询中…") else tr("当前 {0}", appVersionName(LocalContext.current)), fontFamily = song, fontSize = 13.sp, color = Palette.ink2)
        }

        // 笔记
        Block(tr("笔记"), data.notes.size, { nav.push(Screen.Notes) }) {
            NotesContent(data, store, nav)
        }
        // 领受：最近 5 条
        Block(tr("领受"), data.insights.size, { nav.push(Screen.Insights) }) {
            // The preview is capped at 5 rows, while the block header shows the full insights
            // count.
            data.insightList.take(5).forEach { ins ->
                val b = store.book(ins.bookId)
                MiniRow("${tr(ins.bookName)} ${ins.chapter}", ins.text) {
                    // If the book can't be found, the row still shows but tapping it does nothing.
                    if (b != null) nav.push(Screen.Chapter(b, ins.chapter, insightMode = true))
                }
            }
        }
        // 重点：最近 5 处标记的经节
        Block(tr("重点"), data.highlights.size + data.markedQuestions.size, { nav.push(Screen.Highlights) }) {
            // At most 5 verses are previewed, even though the count also includes markedQuestions.
            data.markedVerses.take(5).forEach { mk ->
                val b = store.book(mk.key.book)
                MiniRow("${tr(b?.name ?: "")} ${mk.key.chapter}:${mk.key.verse}", store.verseText(mk.key)) {
                    if (b != null) nav.push(Screen.Chapter(b, mk.key.chapter, mk.key.verse))
                }
            }
        }
        // 收藏：整章收藏 + 单节收藏
        Block(tr("收藏"), data.favorites.size + data.chapterFavs.size, { nav.push(Screen.Favorites) }) {
            // Chapter favorites come first, up to 3, followed by up to 3 single-verse favorites,
            // so at most 6 rows.
            data.favoriteChapters.take(3).forEach { f ->
                val b = store.book(f.bookId)
                MiniRow("${tr(f.bookName)} ${f.chapter}", tr("整章收藏")) {
                    if (b != null) nav.push(Screen.Chapter(b, f.chapter))
                }
            }
            // Which 3 entries appear depends on the map's iteration order.
            data.favorites.entries.take(3).forEach { (k, _) ->
                val b = store.book(k.book)
                MiniRow("${tr(b?.name ?: "")} ${k.chapter}:${k.verse}", store.verseText(k)) {
                    if (b != null) nav.push(Screen.Chapter(b, k.chapter, k.verse))
                }
            }
        }

        SiblingAppsSection()
    }
}
