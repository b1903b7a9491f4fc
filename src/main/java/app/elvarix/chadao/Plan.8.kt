package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PlanDetailScreen(planId: String) {
    val d = LocalUser.current
    val nav = LocalNav.current
    val ctx = LocalContext.current
    // Nothing is drawn when planId is not in d.plans. The return comes before any remember, so no
    // state is created for a missing plan.
    val plan = d.plans[planId] ?: return
    val sessions = PlanCal.sessions(plan)

    // Computed once per composition and not reset when sessions change. It starts at the first
    // session not yet done, or at the current time when every session is done or there are none.
    var date by remember { mutableLongStateOf(sessions.firstOrNull { !it.done }?.date ?: System.currentTimeMillis()) }
    var selKey by remember { mutableStateOf<String?>(null) }
    var editor by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        Bar(plan.name, trailing = {
            Box {
                Box(Modifier.size(34.dp).clickable { menu = true }, contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.MoreVert, null, tint = Palette.ink2)
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, containerColor = Palette.card) {
                    DropdownMenuItem({ Text(S.planMenuEdit) }, onClick = { menu = false; editor = true })
                    DropdownMenuItem({ Text(S.planMenuShare) }, onClick = {
                        menu = false; ctx.share(planShareText(plan, PlanCal.sessions(plan), ctx))
                    })
                    DropdownMenuItem({ Text(S.planMenuDuplicate) }, onClick = {
                        menu = false; d.duplicatePlan(planId)?.let { nav.goto(Route.PlanDetail(it.id)) }
                    })
                    DropdownMenuItem({ Text(S.planMenuDelete, color = Palette.danger) }, onClick = {
                        menu = false; d.deletePlan(planId); nav.pop()
                    })
                }
            }
        })

        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 110.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // 小组名单
            val nextLeader = sessions.firstOrNull { !it.done }?.leaderId
            Text(tr("小组名单"), color = Palette.ink2, fontFamily = song, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            Box(Modifier.card()) { RosterStrip(plan, nextLeader) }

            // 月历
            MonthGrid(date, { date = it }, sessions, selKey, { selKey = it })
            // A null selKey means no session is selected and no card is shown. Picking a day in
            // the grid or tapping a row below sets it.
            if (selKey != null) {
                // Every session sharing the selected key gets its own card.
                sessions.filter { it.key == selKey }.forEach { SessionCard(it, plan) }
            }

            // 整本课表
            Text(tr("全部 {0} 次", sessions.size), color = Palette.ink2, fontFamily = song, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            for (s in sessions) {
                // Tapping a row selects that session, which shows its card under the month grid.
                Row(Modifier.card(pad = 10).clickable { selKey = s.key }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(tr("第 {0} 次", s.index), color = Palette.ink2, fontSize = 11.sp)
                    Text(PlanCal.dayLabel(s.date), color = if (s.done) Palette.ink2 else Palette.clayD, fontFamily = song, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    Text(s.chapterLabel, color = if (s.done) Palette.ink2 else Palette.ink, fontFamily = song, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    s.leaderName?.let { Text(it, color = Palette.clayD, fontFamily = song, fontSize = 12.sp, modifier = Modifier.background(Palette.clayBg, CircleShape).padding(horizontal = 7.dp, vertical = 2.dp)) }
                    if (s.done) Icon(Icons.Filled.CheckCircle, null, tint = Palette.leafD, modifier = Modifier.size(16.dp))
                }
            }
        }
    }

    // Drawn outside the Column. The callback clears the flag to close the editor.
    if (editor) PlanEditor(plan) { editor = false }
}

@Composable private fun SessionCard(s: PlanSession, plan: StudyPlan) {
    // Each card has its own editor flag. The editor still opens on the whole plan, not on this
    // session.
    var editor by remember { mutableStateOf(false) }
    Row(Modifier.card(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        dateBadge(s.date)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(S.sessionNum(s.index), fontFamily = song, fontWeight = FontWeight.SemiBold, color = Palette.clayD, fontSize = 12.sp)
            Text(s.chapterLabel, fontFamily = song, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
        }
        s.leaderName?.let {
            Text(it, color = Palette.clayD, fontFamily = song, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, modifier = Modifier.background(Palette.clayBg, CircleShape).padding(horizontal = 10.dp, vertical = 4.dp))
        }
        Box(Modifier.size(30.dp).clip(RoundedCornerShape(8.dp)).clickable { editor = true }, contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Edit, null, tint = Palette.ink2, modifier = Modifier.size(16.dp))
        }
    }
    if (editor) PlanEditor(plan) { editor = false }
}
