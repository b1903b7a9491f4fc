/*
 * Holds one dated meeting as PlanCal.sessions builds it. It copies the plan's book, leader, tasks,
 * time range and link, so reminders and labels need no plan lookup.
 */
package app.elvarix.chadao

data class PlanSession(
    val planId: String, val planName: String,
    val bookId: String, val bookName: String,   // 这一场所属计划的书
    val key: String, val date: Long, val index: Int, val total: Int,
    val chapters: List<Int>, val done: Boolean,
    val leaderId: String?, val leaderName: String?,           // 这一站的负责人(可空)
    val tasks: List<SessionTask>,             // 这次安排的事(按 key 匹配;没有就空)
    val timeRange: String,                    // 计划的聚会时间段
    val meeting: String?,                     // 聚会链接(可空)
) {
    /** "弗 3–4" / 单章 "弗 3"。 */
    val chapterLabel: String get() {
        // Empty chapters give an empty label.
        val first = chapters.firstOrNull() ?: return ""
        val last = chapters.last()
        // For example, chapters [3,4] give the book name then "3–4", and [5] gives just "5".
        return if (first == last) "${tr(bookName)} $first" else "${tr(bookName)} $first–$last"
    }
}
