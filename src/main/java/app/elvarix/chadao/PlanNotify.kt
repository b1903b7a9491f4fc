/*
 * Keeps local reminder alarms in step with the user's plans. refresh first cancels the alarms
 * whose request codes were saved in "settings" last time. For each plan with reminders on, it then
 * takes up to six upcoming sessions that are not done and sets prep reminders plus one at the
 * plan's lead time, skipping times already past. schedule derives each request code from the
 * reminder's text and time. The new set of codes replaces the saved one for the next refresh.
 */
package app.elvarix.chadao

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** 本地提醒:每个计划最近几场聚会各排一组闹钟(提前 3/2/1 天备课提醒,再按计划设定的提前时间提醒一次)。重算前先清掉上次。 */
object PlanNotify {
    const val CHANNEL = "chadao-plan"
    private const val PREF_IDS = "notifyIds"
    private val AHEAD_DAYS = listOf(3, 2, 1)                    // 每场聚会提前几天各备一次课
    private const val PER_PLAN = 6                              // 每个计划最多排几场

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only when it is absent.
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(NotificationChannel(CHANNEL, tr("查经提醒"), NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = tr("聚会前的备课提醒和当天提醒") })
    }

    fun refresh(ctx: Context, user: UserData) {
        ensureChannel(ctx)
        // Without an AlarmManager it returns before cancelling, so the saved ids are kept.
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
        (prefs.getStringSet(PREF_IDS, emptySet()) ?: emptySet()).forEach { idStr ->
            idStr.toIntOrNull()?.let { id ->
                val pi = PendingIntent.getBroadcast(ctx, id, Intent(ctx, ReminderReceiver::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                // Matching ignores extras and uses the request code and target, so a bare intent
                // cancels the alarm schedule set.
                am.cancel(pi)
            }
        }
        val now = System.currentTimeMillis()
        val ids = mutableSetOf<String>()
        for (plan in user.planList) {
            if (!plan.remindOn) continue
            // sessions come back in date order, so take keeps the nearest ones.
            val upcoming = PlanCal.sessions(plan).filter { !it.done && it.date > now }.take(PER_PLAN)
            for (s in upcoming) {
                val who = s.leaderName?.let { tr("，这次 {0} 带", it) } ?: ""
                for (daysBefore in AHEAD_DAYS) {                // 提前备课提醒
                    // Subtracts whole 24-hour spans, so across a clock change the reminder is an
                    // hour off the session's clock time.
                    val at = s.date - daysBefore * 24L * 3600 * 1000
                    if (at > now) schedule(ctx, am, at,
                        if (daysBefore == 1) tr("明天查经：{0}", s.chapterLabel) else tr("{0} 天后查经：{1}", daysBefore, s.chapterLabel),
                        tr("{0} · 第 {1}/{2} 次 · {3}{4}，该备课了", plan.name, s.index, s.total, plan.timeRangeLabel, who), ids)
                }
                val at = s.date - plan.remindAheadMinutes * 60_000L    // 当天提醒
                // A lead of 120 minutes is shown as 2 hours, while 90 stays in minutes.
                if (at > now) schedule(ctx, am, at, tr("{0} 查经：{1}", if (plan.remindAheadMinutes % 60 == 0) tr("{0} 小时后", plan.remindAheadMinutes / 60) else tr("{0} 分钟后", plan.remindAheadMinutes), s.chapterLabel),
                    tr("{0} · 第 {1}/{2} 次{3}", plan.name, s.index, s.total, who), ids)
            }
        }
        // Only the ids scheduled in this run are saved.
        prefs.edit().putStringSet(PREF_IDS, ids).apply()
    }

    private fun schedule(ctx: Context, am: AlarmManager, at: Long, title: String, body: String, ids: MutableSet<String>) {
        // The mask clears the sign bit. The same title, body and time give the same id, and
        // FLAG_UPDATE_CURRENT then reuses that alarm.
        val id = (title + body + at).hashCode() and 0x7fffffff
        val pi = PendingIntent.getBroadcast(ctx, id,
            Intent(ctx, ReminderReceiver::class.java).putExtra("title", title).putExtra("body", body).putExtra("id", id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // If set throws, the error is dropped and the id is still recorded.
        runCatching { am.set(AlarmManager.RTC_WAKEUP, at, pi) }   // 非精确闹钟,不需要精确闹钟权限
        ids.add(id.toString())
    }
}
