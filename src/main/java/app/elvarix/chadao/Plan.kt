package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 排期：查经日程的入口页 —— 月历 + 本月生日 + 当天安排 + 排期列表；
 * 新建查经日程放进 PlanEditor。
 */

/** 全部排期日期（按日期排序） */
val UserData.allSessions: List<PlanSession>
    get() = plans.values.flatMap { PlanCal.sessions(it) }.sortedBy { it.date }

/** 接下来的排期（今天起、未完成），最多几条 */
fun UserData.upcoming(limit: Int = 6): List<PlanSession> {
    val today = PlanCal.startOfDay(System.currentTimeMillis())
    // allSessions is date-sorted, so take keeps the earliest. Comparing against the start of today
    // keeps today's sessions, even past their hour.
    return allSessions.filter { !it.done && it.date >= today }.take(limit)
}

// ─── 排期 ───

@Composable
fun PlansScreen() {
    val data = localUser.current; val nav = localNav.current
    // Rebuilt and re-sorted from every plan on each recomposition.
    val allSessions = data.allSessions // 所有排期的具体日期
    // Starts at today's midnight. Plain remember drops it, and the tapped day, when the activity
    // is recreated.
    var month by remember { mutableLongStateOf(PlanCal.startOfDay(System.currentTimeMillis())) }
    var selKey by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    // With nothing tapped, focus the first unfinished session from today on, else the latest past
    // one. This is null only when no session exists at all.
    val effKey = selKey ?: run {
        val t = PlanCal.startOfDay(System.currentTimeMillis())
        allSessions.firstOrNull { !it.done && it.date >= t }?.key ?: allSessions.lastOrNull()?.key
    }
    Column(Modifier.fillMaxSize()) {
        Bar(tr("查经日程")) {
            IconButton(onClick = { nav.push(Screen.People) }) { Icon(Icons.Filled.Group, null, tint = Palette.ink2) }
            IconButton(onClick = { nav.push(Screen.Search) }) { Icon(Icons.Filled.Search, null, tint = Palette.ink2) }
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // 月历
            MonthGrid(month, { month = it }, allSessions, effKey, { selKey = it })
            // 本月生日
            val birthdays = data.people.mapNotNull { m -> birthdayThisMonth(m)?.let { m to it } }.sortedBy { it.second }
            if (birthdays.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().background(Palette.amberBg.copy(0.55f), RoundedCornerShape(12.dp))
                        .clickable { nav.push(Screen.People) }.padding(13.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
                ) {
                    Icon(Icons.Filled.Cake, null, Modifier.size(16.dp), tint = Palette.amberD)
                    Column {
                        Text(tr("本月生日"), color = Palette.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = song)
                        Text(birthdays.joinToString(" · ") { (m, d) -> m.name + " " + PlanCal.key(d).takeLast(5) },
                            color = Palette.ink2, fontSize = 14.sp, fontFamily = song)
                    }
                }
            }
            // 当天卡片
            val day = allSessions.filter { it.key == effKey }
            // A non-null effKey always matches some session when nothing is tapped, so the "no
            // schedule yet" text shows only when there are no sessions at all.
            if (day.isEmpty()) {
                Text(
                    tr(if (selKey == null) "还没有排期。下面新建一份，整轮日期会自动排开。" else "这一天没有安排。"),
                    color = Palette.ink2, fontSize = 15.sp, fontFamily = song,
                )
            } else day.forEach { s -> data.plans[s.planId]?.let { SessionCard(s, it) } }
            Text(tr("排期"), color = Palette.ink2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = song)
            data.planList.forEach { p -> PlanCard(p) { nav.push(Screen.PlanDetail(p.id)) } }
            OutlinedButton(
                onClick = { creating = true }, Modifier.fillMaxWidth().height(58.dp),
                shape = RoundedCornerShape(12.dp),
            ) { Text(tr("新建查经排期"), fontSize = 16.sp, fontFamily = song) }
        }
    }
    // Composed after the Column so the editor draws over the page. A null plan means a new one.
    if (creating) PlanEditor(plan = null, onClose = { creating = false })
}

/**
 * n of 1 reads as weekly; any other n is put into the template.
 */
fun everyNWeeksLabel(n: Int) =
    if (n == 1) tr("每周") else tr("每 {0} 周 ", n)
