package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun shareText(s: PlanSession, plan: StudyPlan): String {
    val sb = StringBuilder()
    sb.appendLine(tr("【{0}】{1} {2}", plan.name, PlanCal.dayLabel(s.date), s.timeRange))
    sb.appendLine(tr("经文：{0}（第 {1}/{2} 次）", s.chapterLabel, s.index, s.total))
    s.leaderName?.let { sb.appendLine(tr("带领：{0}", it)) }
    // Tasks with blank text are dropped. If every task is blank, the 分工 line is left out.
    val ts = s.tasks.filter { it.text.isNotBlank() }
    if (ts.isNotEmpty()) {
        sb.appendLine(tr("分工：") + ts.joinToString(tr("、")) { t ->
            val n = plan.member(t.memberId)?.name
            // A task whose member is not found in the plan shows its text without a name.
            if (n != null) tr("{0}（{1}）", t.text, n) else t.text
        })
    }
    // append rather than appendLine, so the text has no trailing newline when the meeting line
    // comes last.
    s.meeting?.let { sb.append(tr("会议：{0}", it)) }
    return sb.toString()
}

/** 该成员生日若在本月，返回今年生日当天零点的时间戳，否则返回 null。 */
internal fun birthdayThisMonth(m: Member): Long? {
    // A member missing either birth month or birth day never counts as having a birthday this
    // month.
    val bm = m.birthMonth ?: return null
    val bd = m.birthDay ?: return null
    if (m.birthLunar == true) java.util.Calendar.getInstance(java.util.Locale.CHINA)
        else java.util.Calendar.getInstance()
    val now = java.util.Calendar.getInstance()
    val c = java.util.Calendar.getInstance()
    c.set(java.util.Calendar.YEAR, now.get(java.util.Calendar.YEAR))
    c.set(java.util.Calendar.MONTH, bm - 1)
    c.set(java.util.Calendar.DAY_OF_MONTH, bd)
    // Time fields are zeroed so the result is midnight in the default time zone.
    c.set(java.util.Calendar.HOUR_OF_DAY, 0); c.set(java.util.Calendar.MINUTE, 0)
    c.set(java.util.Calendar.SECOND, 0); c.set(java.util.Calendar.MILLISECOND, 0)
    // Calendar is lenient, so an impossible day rolls into the next month and fails this check.
    // For example, month 2 and day 30 become March 1 or 2, so this returns null.
    return if (c.get(java.util.Calendar.MONTH) == now.get(java.util.Calendar.MONTH)) c.timeInMillis else null
}

@Composable
internal fun Chip(text: String, color: Color, bg: Color, onClick: () -> Unit) {
    Text(
        text,
        color = color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = song,
        modifier = Modifier
            .background(bg, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    )
}

@Composable
internal fun FlowRowSimple(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) { content() }
}

private fun sessionCardLambda83(state: MutableState<String>): String {
    return state.value
}

private fun sessionCardLambda86(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun sessionCardLambda87(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun sessionCardLambda89(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun sessionCardLambda90(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun sessionCardLambda117Lambda111Lambda107Lambda106(
    data: UserData,
    plan: StudyPlan,
    s: PlanSession,
    t: SessionTask
) {
    data.toggleTask(plan.id, s.key, t.id)
}

private fun sessionCardLambda117Lambda111Lambda110Lambda109(
    data: UserData,
    plan: StudyPlan,
    s: PlanSession,
    t: SessionTask
) {
    data.removeTask(plan.id, s.key, t.id)
}

private fun sessionCardLambda117Lambda116Lambda115Lambda114(
    data: UserData,
    plan: StudyPlan,
    s: PlanSession,
    newTaskText: MutableState<String>
) {
    // The typed text is added before the field is cleared.
    data.addTask(plan.id, s.key, sessionCardLambda83(newTaskText), null)
    sessionCardLambda84(newTaskText, "")
}
