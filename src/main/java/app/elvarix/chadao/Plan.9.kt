package app.elvarix.chadao

// Builds the shareable text for a study plan: title, schedule, the next upcoming session
// and up to six sessions after it.
// Members used here that are declared elsewhere in the file:
//   fun everyNWeeksLabel(n: Int): String
fun sharePlanText(p: StudyPlan): String {
    val builder = StringBuilder()
    val upcoming = PlanCal.sessions(p).filter {
        // Compared with the start of today, so an unfinished session from earlier today still
        // counts as upcoming.
        !it.done && it.date >= PlanCal.startOfDay(System.currentTimeMillis())
    }
    builder.appendLine(tr("【{0}】", p.name))
    // Weekdays are 1-based here, since each indexes weekdayNames at it - 1.
    builder.appendLine(
        everyNWeeksLabel(p.everyNWeeks) +
            p.weekdays.sorted().joinToString(tr("、")) { PlanCal.weekdayNames[it - 1] } +
            " " + p.timeRangeLabel
    )
    val next = upcoming.firstOrNull()
    if (next != null) {
        builder.append('\n')
        builder.appendLine(tr("下次：{0} {1}", PlanCal.dayLabel(next.date), p.timeRangeLabel))
        builder.appendLine(tr("经文：{0}", next.chapterLabel))
        next.leaderName?.let { builder.appendLine(tr("带领：{0}", it)) }
        p.meetingURL?.takeIf { it.isNotBlank() }?.let { builder.appendLine(tr("会议：{0}", it)) }
    }
    // Skips the session already shown as next and keeps at most six more.
    val rest = upcoming.drop(1).take(6)
    if (rest.isNotEmpty()) {
        builder.append('\n')
        builder.appendLine(tr("接下来："))
        for (session in rest) {
            val leader = session.leaderName?.let { " · $it" } ?: ""
            builder.appendLine(PlanCal.dayLabel(session.date) + " " + session.chapterLabel + leader)
        }
    }
    return builder.toString()
}
