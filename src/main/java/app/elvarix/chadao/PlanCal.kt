/*
 * Turns a study plan's chapter range, weekdays, week interval and start date into a dated list of
 * sessions, and formats date keys and day labels. sessions walks forward one day at a time from
 * the plan's start. It keeps each day whose weekday is chosen and whose week, counted from the
 * start's week, is a multiple of the interval, and pairs that day with the next chapter chunk. All
 * dates go through fresh Calendar instances in the default time zone and locale. key's yyyy-MM-dd
 * strings are what done marks and tasks are matched by.
 */
package app.elvarix.chadao

import java.util.Calendar
import kotlin.math.max
import kotlin.math.min

/**
 * 查经计划的日历:从计划的参数确定性地算出所有聚会(见 sessions)。
 */
object PlanCal {
    val weekdayNames get() = if (Lang.isEnglish) listOf("Sun","Mon","Tue","Wed","Thu","Fri","Sat") else listOf("日","一","二","三","四","五","六")
    fun cal(): Calendar = Calendar.getInstance()
    /**
     * Gives local midnight of the day that contains the instant.
     */
    fun startOfDay(ms: Long) = cal().apply { timeInMillis = ms; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
    /**
     * Calendar months count from 0, so the +1 makes MONTH 2 print as 03.
     */
    fun key(ms: Long) = cal().apply { timeInMillis = ms }.let { "%04d-%02d-%02d".format(it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1, it.get(Calendar.DAY_OF_MONTH)) }

    fun sessions(p: StudyPlan): List<PlanSession> {
        // A reversed range stays ascending, so from 5 to 3 gives 3..5.
        val lo = min(p.fromChapter, p.toChapter); val hi = max(p.fromChapter, p.toChapter)
        // For example, chapters 1..7 with perSession 3 give [1,2,3], [4,5,6], [7], which is three
        // sessions; a perSession of 0 or less counts as 1.
        val chunks = (lo..hi).chunked(max(1, p.perSession))
        if (chunks.isEmpty() || p.weekdays.isEmpty()) return emptyList()
        val every = max(1, p.everyNWeeks)
        val start = startOfDay(p.start)
        val anchorWeek = weekStart(start)
        val out = mutableListOf<PlanSession>()
        var day = start; var guard = 0
        // The guard stops the scan after 4000 days, so a weekdays set with no value from 1 to 7
        // still ends, and the list can then be shorter than chunks.
        while (out.size < chunks.size && guard < 4000) {
            val c = cal().apply { timeInMillis = day }
            if (p.weekdays.contains(c.get(Calendar.DAY_OF_WEEK))) {
                // Rounded because a week that spans a clock change is an hour short or long. With
                // every 2, weeks 0, 2, 4 are kept, and the start's own week is always week 0.
                val weeks = Math.round((weekStart(day) - anchorWeek) / (7.0 * 86_400_000L)).toInt()
                if (weeks % every == 0) {
                    val i = out.size; val k = key(day)
                    // minute is an offset from midnight. For example, 1170 gives 19:30, also on a day
                    // when the clocks change.
                    val sessionStart = cal().apply { timeInMillis = day; set(Calendar.HOUR_OF_DAY, p.minute / 60); set(Calendar.MINUTE, p.minute % 60) }.timeInMillis
                    // 这一场的负责人由计划按场次和日期给出
                    val li = p.leaderId(i + 1, k)
                    // Chunk i belongs to the i-th kept day, and index counts from 1.
                    out.add(PlanSession(planId = p.id, planName = p.name,
                        bookId = p.bookId, bookName = p.bookName,
                        key = k, date = sessionStart, index = i + 1, total = chunks.size,
                        chapters = chunks[i], done = p.done.contains(k),
                        leaderId = li,
                        leaderName = p.member(li)?.name,
                        tasks = p.tasks?.get(k) ?: emptyList(),
                        timeRange = p.timeRangeLabel,
                        meeting = p.meetingURL?.trim()?.takeIf { it.isNotEmpty() }))
                }
            }
            // Adding a calendar day instead of 86,400,000 ms keeps day at midnight across clock
            // changes.
            day = cal().apply { timeInMillis = day; add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis; guard++
        }
        return out
    }

    /**
     * Moves to the locale's first weekday of the same week; with Sunday first, a Wednesday goes
     * back 3 days.
     */
    private fun weekStart(ms: Long) = cal().apply { timeInMillis = startOfDay(ms); set(Calendar.DAY_OF_WEEK, firstDayOfWeek) }.timeInMillis

    fun dayLabel(ms: Long): String {
        val c = cal().apply { timeInMillis = ms }
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so it maps to indexes 0 to 6.
        val wd = weekdayNames[c.get(Calendar.DAY_OF_WEEK) - 1]
        // Counts calendar days from today. Past days and days 2 or more ahead use the month/day
        // form.
        // Rounded, as a night with a clock change is 23 or 25 hours long.
        val d = Math.round((startOfDay(ms) - startOfDay(System.currentTimeMillis())) / 86_400_000.0).toInt()
        return when (d) { 0 -> tr("今天 周{0}", wd); 1 -> tr("明天 周{0}", wd); else -> tr("{0}/{1} 周{2}", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), wd) }
    }
}
