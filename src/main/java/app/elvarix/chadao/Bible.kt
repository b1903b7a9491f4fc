/*
 * Compose pieces for Bible versions: rows that pick the primary and parallel version from the
 * installed catalog, the dropdown entry that marks the current pick, a list of notices for the
 * chosen versions, and a status line for chapters fetched online. Each reads the shared store
 * through LocalStore.current. The picker writes primaryID or parallelID and then calls
 * persistVersions, so the store field is set before it is saved. The status line looks up failures
 * by the same key that OnlineBible.key builds.
 */
package app.elvarix.chadao

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── 圣经多版本 · 版本选择 / 声明 / 网络状态 ────────────────────

// 版本选择：主版 + 对照版（仅装有多个版本时显示）
@Composable
fun VersionPickerRows() {
    val s = LocalStore.current
    val installed = s.catalog.installed
    // With zero or one installed version there is nothing to choose, so neither the divider nor
    // the rows are drawn.
    if (installed.size <= 1) return
    HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Palette.edge)
    VersionRow(tr("主版本"), installed, s.primaryID) { s.primaryID = it; s.persistVersions() }
    VersionRow(tr("对照版本"), installed, s.parallelID) {
        s.parallelID = it; s.persistVersions()
        if (s.bibleMode == BibleMode.zh) s.bibleMode = BibleMode.both  // 中文模式下选了对照版 → 自动转双语
    }
}

@Composable
private fun VersionRow(label: String, versions: List<BibleVersion>, current: String, onPick: (String) -> Unit) {
    // Each row keeps its own open flag across recompositions, so opening one menu leaves the other
    // closed.
    var open by remember { mutableStateOf(false) }
    // If the current id is not among the versions, cur is null and the row shows the raw id passed
    // through tr.
    val cur = versions.firstOrNull { it.id == current }
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp).clickable { open = true },
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Palette.ink2, fontSize = 14.sp, fontFamily = Song)
        Spacer(Modifier.weight(1f))
        Text(tr(cur?.name ?: current), color = Palette.clayD, fontSize = 14.sp, fontFamily = Song)
    }
    // Menu height is capped at 400dp.
    DropdownMenu(expanded = open, onDismissRequest = { open = false },
        modifier = Modifier.heightIn(max = 400.dp)) {
        versions.forEach { v ->
            DropdownMenuItem(text = { VersionItemLabel(v, current) }, onClick = { onPick(v.id); open = false })
        }
    }
}

// 下拉菜单里的一行：版本名、语言与说明，当前所选加勾
@Composable
private fun VersionItemLabel(v: BibleVersion, current: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A weight with fill = false lets the text column shrink, without stretching, so the check
        // icon keeps its room beside long names.
        Column(Modifier.weight(1f, fill = false)) {
            Text(tr(v.name), color = if (v.id == current) Palette.clayD else Palette.ink, fontSize = 14.sp, fontFamily = Song)
            if (v.detail.isNotEmpty()) Text(tr(v.detail), color = Palette.ink2, fontSize = 11.sp, fontFamily = Song)
        }
        if (v.id == current) { Spacer(Modifier.width(8.dp)); Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = Palette.clayD) }
    }
}

// 所选版本的声明短文字，去重；空则不显示
@Composable
fun BibleNotice(versionIDs: List<String>) {
    val s = LocalStore.current
    // Ids the catalog cannot find and versions without a notice are dropped. distinct then merges
    // equal texts, so two versions that share one notice show it once.
    val notices = versionIDs.mapNotNull { s.catalog.find(it)?.notice }.distinct()
    if (notices.isEmpty()) return
    Column(Modifier.fillMaxWidth().padding(start = 4.dp, top = 10.dp, end = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        notices.forEach { n ->
            Text(n, color = Palette.ink2, fontSize = 11.sp, fontFamily = Song,
                lineHeight = 16.sp)
        }
    }
}

// 联网切章时的轻量状态行：加载中转圈 / 拉取失败回显具体原因。非联网版本或无状态时不渲染。
@Composable
fun OnlineVerseStatus(version: String, book: BookInfo, ch: Int) {
    val s = LocalStore.current
    // An unknown version, or one that is not online, renders nothing.
    val ver = s.catalog.find(version) ?: return
    if (!ver.online) return
    // The key joins version, book id and chapter, and the failure map is indexed by it.
    val key = OnlineBible.key(version, book.id, ch)
    val fail = s.online.failed[key]
    // A recorded failure is checked before loading, so its message wins over the spinner. When
    // neither applies, nothing is rendered.
    when {
        fail != null -> Text(fail, color = Palette.clayD, fontSize = 13.sp, fontFamily = Song,
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp))
        s.online.isLoading(version, book.id, ch) -> Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(16.dp), color = Palette.clayD, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            // The {0} placeholder is filled with the version name, itself passed through tr.
            Text(tr("正在取 {0}…", tr(ver.name)), color = Palette.ink2, fontSize = 13.sp, fontFamily = Song)
        }
    }
}
