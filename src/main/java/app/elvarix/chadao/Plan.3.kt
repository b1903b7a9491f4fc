package app.elvarix.chadao

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar

private fun prevMonthClick(onChange: (Long) -> Unit, millis: Long) {
    val c = PlanCal.cal()
    c.timeInMillis = millis
    // Calendar.add clamps the day to the target month's length, so March 31 minus one month gives
    // the last day of February; the year rolls back across January.
    c.add(Calendar.MONTH, -1)
    onChange(c.timeInMillis)
}

private fun nextMonthClick(onChange: (Long) -> Unit, millis: Long) {
    val c = PlanCal.cal()
    c.timeInMillis = millis
    c.add(Calendar.MONTH, 1)
    onChange(c.timeInMillis)
}

/** 计划卡片：整段可点开，显示进度、下次安排、日程与名单。 */
@Composable
fun PlanCard(plan: StudyPlan, onClick: () -> Unit) {
    val sessions = PlanCal.sessions(plan)
    val done = sessions.count { it.done }
    // Null once every session is done, which switches the text and colour below and passes no
    // leader to the roster.
    val next = sessions.firstOrNull { !it.done }
    Column(
        card(Modifier)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                plan.name,
                fontFamily = song,
                color = Palette.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            Text("$done/${sessions.size}", fontFamily = song, color = Palette.amberD, fontSize = 14.sp)
        }
        LinearProgressIndicator(
            progress = { if (sessions.isEmpty()) 0f else done / sessions.size.toFloat() },
            modifier = Modifier.fillMaxWidth(),
            color = Palette.clay,
            trackColor = Palette.edge,
        )
        Text(
            next?.let { tr("下次 {0} {1} · {2}", PlanCal.dayLabel(it.date), plan.timeLabel, it.chapterLabel) } ?: tr("整轮已查完"),
            fontFamily = song,
            color = if (next == null) Palette.leafD else Palette.ink2,
            fontSize = 15.sp,
        )
        Text(
            everyNWeeksLabel(plan.everyNWeeks) +
                plan.weekdays.sorted().joinToString(tr("、")) { PlanCal.weekdayNames[it - 1] } +
                tr(" {0} · 每次 {1} 章", plan.timeRangeLabel, plan.perSession),
            fontFamily = song, color = Palette.ink2, fontSize = 13.sp,
        )
        if (plan.roster.isNotEmpty()) RosterStrip(plan, next?.leaderId, true)
    }
}
