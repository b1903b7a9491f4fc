/*
 * Runs MainActivity under Robolectric through the study-plan screens, then checks the plan rules
 * beneath them without any UI. Every PlansTest case begins from a userdata.json written before the
 * activity starts. That file holds one plan built by plan() and the four people a to d, so each
 * screen reads this seeded state and not an empty store. Rows of buttons are found by position:
 * the clickable siblings of a label whose centres sit within the label's height. PlanRulesTest
 * calls PlanCal.sessions, StudyPlan.leaderId and UserData directly, and the time-zone case
 * restores the default zone so later tests are unaffected.
 */
package app.elvarix.chadao

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar
import java.util.TimeZone

private val ctx: Context get() = ApplicationProvider.getApplicationContext()
/**
 * plan() puts a and b on the roster and c among the guests, while d is only in the seeded name
 * list, which is why the roster and people tests can still add 丁.
 */
private val a = Member("a", "甲"); private val b = Member("b", "乙"); private val c = Member("c", "丙"); private val d = Member("d", "丁")

// JHN 1–6, two chapters a session, Tue and Fri at 19:30, members 甲 乙 and guest 丙.
private fun plan(id: String = "p1", start: Long = PlanCal.startOfDay(System.currentTimeMillis()), updated: Long = 1L) =
    StudyPlan(id, "团契查经", "JHN", "约翰福音", 1, 6, 2, start, listOf(Calendar.TUESDAY, Calendar.FRIDAY), 1, 1170,
        members = listOf(a, b), guests = listOf(c), updated = updated)

/** Each job through MainActivity, started on one plan and a name list of 甲 乙 丙 丁. */
@RunWith(AndroidJUnit4::class)
class PlansTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    // The outer rule writes the data file before the compose rule launches MainActivity; with the
    // order reversed the activity would start on whatever file was already on disk.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = File(ctx.filesDir, "userdata.json")
            .writeText(json.encodeToString(UserFile.serializer(), UserFile(plans = listOf(plan()), people = listOf(a, b, c, d))))
    }).around(compose)

    // Clicks through the node's click action, wherever the page has scrolled it.
    private fun SemanticsNodeInteraction.press() = performSemanticsAction(SemanticsActions.OnClick)
    // onNodeWithText fails when the text matches zero or several nodes, so tap only suits labels
    // that are unique on the page.
    private fun tap(text: String) = compose.onNodeWithText(text).press()
    // The buttons level with a node, left to right: the rest of its row.
    private fun besides(node: SemanticsMatcher): SemanticsNodeInteractionCollection {
        val r = compose.onNode(node).fetchSemanticsNode().boundsInRoot
        // A node qualifies when it is clickable, shares a parent with a match, and has its
        // vertical centre between the reference node's top and bottom; the reference lookup itself
        // fails unless exactly one node matches.
        return compose.onAllNodes(hasClickAction() and hasAnySibling(node) and SemanticsMatcher("level") { it.boundsInRoot.center.y in r.top..r.bottom })
    }
    private fun stepper(label: String, i: Int) = besides(hasText(label))[i]
    private fun addButton() = besides(hasSetTextAction()).onFirst()

    @Test fun plansTabShowsMonthSessionDayAndPlans() {
        // Chapters 1 to 6 at two per session make three sessions, so the first is numbered 1/3 and
        // the plan card reads 0/3.
        compose.onNodeWithText("第 1/3 次 · 团契查经").assertExists()   // Home's 查经日程
        compose.onNodeWithText("日程").press()
        compose.onNodeWithText("约翰福音 1–2").assertExists()           // the chosen day's session card
        compose.onNodeWithText("0/3").assertExists()                   // the plan card
        // Calendar.MONTH is zero-based, hence the +1 in the title; stepping from day 1 keeps
        // add(MONTH) clear of end-of-month clamping, and December rolls the year forward.
        val next = PlanCal.cal().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, 1) }
        compose.onNodeWithText("›").press()
        compose.onNodeWithText("${next.get(Calendar.YEAR)} 年 ${next.get(Calendar.MONTH) + 1} 月").assertExists()
    }

    @Test fun editorCreatesPlan() {
        compose.onNodeWithText("日程").press()
        tap("新建查经排期")
        // The book list may not have composed this row yet, so it is scrolled into view before
        // being clicked.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("约翰福音"))
        compose.onNodeWithText("约翰福音").press()
        repeat(15) { stepper("到第几章", 0).press() }             // 21 → 6
        stepper("每次几章", 1).press()                             // 1 → 2
        // Each day label also appears in other text, so it is narrowed to its clickable chip; each
        // press toggles, and the saved summary lists only 二 and 五, so the press on 三 turns it off.
        listOf("三", "二", "五").forEach { compose.onAllNodesWithText(it).filterToOne(hasClickAction()).press() }
        compose.onNodeWithText("一共排 3 次").assertExists()
        tap("30 分钟")
        compose.onNodeWithText("聚会前 3 天、2 天、1 天各提醒一次备课，当天再提前 30 分钟提醒一次。").assertExists()
        compose.onNodeWithText("保存").press()
        compose.onNodeWithText("约翰福音小组").assertExists()
        // Two cards carry this line because the seeded plan has the same Tuesday and Friday 19:30
        // slot and two chapters a session.
        compose.onAllNodesWithText("每周二、五 19:30–21:30 · 每次 2 章").assertCountEquals(2)
    }

    @Test fun detailShowsRosterStripAndDeletes() {
        compose.onNodeWithText("日程").press()
        tap("团契查经")
        compose.onNodeWithText("小组名单").assertExists()
        compose.onAllNodesWithText("乙").onFirst().assertExists()
        compose.onNodeWithText("丙").assertDoesNotExist()                // guests stay out of the detail strip
        compose.onNodeWithContentDescription("更多").press()
        compose.onNodeWithText("删除").press()
        compose.onNodeWithText("还没有排期。下面新建一份，整轮日期会自动排开。").assertExists()
    }

    @Test fun sessionCardAddsTaskAndMarksDone() {
        compose.onNodeWithText("日程").press()
        compose.onNode(hasSetTextAction()).performTextInput("带点心")
        addButton().press()
        compose.onNodeWithText("带点心").assertExists()
        // The first clickable node level with the session label is pressed, then 查完了 confirms,
        // after which the plan card counts one of three sessions done.
        besides(hasText("第 1/3 次")).onFirst().press()
        compose.onNodeWithText("查完了").press()
        compose.onNodeWithText("1/3").assertExists()
    }

    @Test fun rosterMovesAndAddsMembers() {
        compose.onNodeWithText("日程").press()
        tap("名单 2 人")
        // Each of the two roster members starts with a 转非固定 button; pressing the first moves 甲
        // among the guests, beside 丙.
        compose.onAllNodesWithText("转非固定")[0].press()          // 甲 becomes occasional
        compose.onAllNodesWithText("转固定").assertCountEquals(2)
        tap("丁")                                                         // from the name list, as a guest
        compose.onAllNodesWithText("转固定").assertCountEquals(3)
    }

    @Test fun peopleAddIgnoresDuplicates() {
        compose.onNodeWithText("我的").press()
        tap("小组名单")
        listOf("戊", "甲").forEach { compose.onNode(hasSetTextAction()).run { performTextInput(it); performImeAction() } }
        // Adding 戊 and then the existing 甲 leaves exactly one node for each name, and the count of
        // four seeded people plus 戊 is five.
        compose.onAllNodesWithText("戊").assertCountEquals(1)
        compose.onAllNodesWithText("甲").assertCountEquals(1)
        compose.onNodeWithContentDescription("返回").press()
        compose.onNodeWithText("5 人").assertExists()
    }

    @Test fun personBirthdayShowsOnPlans() {
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        compose.onNodeWithText("我的").press()
        tap("小组名单")
        tap("丁")
        // The fifth and sixth text fields of the person form take the birth month and day.
        compose.onAllNodes(hasSetTextAction())[4].performTextInput("$month")
        compose.onAllNodes(hasSetTextAction())[5].performTextInput("28")
        compose.onNodeWithText("保存").press()
        compose.onNodeWithText("日程").press()
        compose.onNodeWithText("本月生日").assertExists()
        compose.onNodeWithText("丁 %02d-28".format(month)).assertExists()
    }

    @Test fun remindersAreScheduledAndPosted() {
        compose.waitForIdle()
        val am = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        val alarm = am.scheduledAlarms.maxBy { it.triggerAtTime }       // the day's reminder of the last session
        am.fireAlarm(alarm)
        // Runs what the fired alarm queued on the main looper, so the notification is posted
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(PlanNotify.CHANNEL, posted.channelId)
        // The last session covers chapters 5 and 6, so the latest alarm's title ends with that
        // range.
        assertTrue(posted.extras.getString(Notification.EXTRA_TITLE)!!.endsWith("约翰福音 5–6"))
    }
}

/** The rules the jobs rest on. */
@RunWith(AndroidJUnit4::class)
class PlanRulesTest {
    /**
     * clear() drops the current time and every other field before the date is set, so the result
     * is midnight of that date in the calendar's zone; m is 1-based and converted to Calendar's
     * zero-based month.
     */
    private fun day(y: Int, m: Int, d: Int) = PlanCal.cal().apply { clear(); set(y, m - 1, d) }.timeInMillis

    @Test fun sessionsKeepWeekdaysAndEveryNWeeksAcrossDst() {
        val tz = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            // From Monday 2 March 2026, every other week; US clocks go forward on 8 March.
            val s = PlanCal.sessions(plan(start = day(2026, 3, 2)).copy(everyNWeeks = 2, toChapter = 8))
            // Tuesday and Friday of the week of 2 March come first; the two-week step skips the
            // week of 9 March, giving 17 and 20 March. Chapters 1 to 8 at two per session make
            // exactly four sessions.
            assertEquals(listOf("2026-03-03", "2026-03-06", "2026-03-17", "2026-03-20"), s.map { it.key })
            assertEquals(listOf(listOf(1, 2), listOf(3, 4), listOf(5, 6), listOf(7, 8)), s.map { it.chapters })
            // No clock change falls on 17 March, so midnight plus 1170 minutes is 19:30 local
            // time.
            assertEquals(day(2026, 3, 17) + 1170 * 60_000L, s[2].date)
            // A session on the day the clocks go forward still starts at 19:30.
            val dst = PlanCal.sessions(plan(start = day(2026, 3, 8)).copy(weekdays = listOf(1))).first().date
            // Weekday 1 is Calendar.SUNDAY, and 8 March is a 23-hour day, so midnight plus 1170
            // minutes would read 20:30. Matching 19:30 shows the time is set on the wall clock;
            // month 2 is Calendar's March.
            assertEquals(PlanCal.cal().apply { clear(); set(2026, 2, 8, 19, 30) }.timeInMillis, dst)
            assertTrue(PlanCal.sessions(plan().copy(weekdays = emptyList())).isEmpty())
        } finally { TimeZone.setDefault(tz) }
    }

    @Test fun leaderRotatesAndOverrideWins() {
        val p = plan().copy(members = listOf(a, b, c), rotation = listOf("c", "gone", "a"), leaderOverride = mapOf("k2" to "b", "k3" to ""))
        // gone is not on the roster, so the rotation cycles over c and a: sessions 1, 2 and 3 get
        // c, a and c.
        assertEquals(listOf("c", "a", "c"), (1..3).map { p.leaderId(it, "k") })
        // An override for the session key beats the rotation, and the empty override under k3
        // gives no leader at all.
        assertEquals("b", p.leaderId(1, "k2"))
        assertNull(p.leaderId(1, "k3"))
        assertEquals("a", plan().leaderId(3, "k"))                      // no rotation stored: roster order
    }

    @Test fun moveMemberAndMergePlans() {
        val u = UserData(ctx)
        val now = System.currentTimeMillis()
        assertTrue(u.merge(UserFile(plans = listOf(plan(updated = now - 10), plan("p2", updated = now - 10)))))
        u.saveLeaders("p1", listOf("a", "b"))
        // Moving a to the guests also drops a from the rotation just saved, leaving b; c, a guest
        // in plan(), joins the end of the roster but not the rotation.
        u.moveMember("p1", "a", toFixed = false)
        u.moveMember("p1", "c", toFixed = true)
        u.plans.getValue("p1").let {
            assertEquals(listOf("b", "c"), it.roster.map { m -> m.id })
            assertEquals(listOf("a"), it.guestList.map { m -> m.id })
            assertEquals(listOf("b"), it.rotation)
        }
        // A newer remote copy wins, an older one is ignored, a tombstone removes.
        val newer = plan("p2", updated = now).copy(perSession = 3)
        // p2 dated now is newer than the stored copy dated now - 10 and replaces it. p1 dated now
        // - 20 is older and ignored, and the tombstone dated now + 1 removes p1 anyway.
        assertTrue(u.merge(UserFile(plans = listOf(newer, plan(updated = now - 20)), deleted = mapOf("plan:p1" to now + 1))))
        assertEquals(3, u.plans.getValue("p2").perSession)
        assertFalse("p1" in u.plans)
        assertFalse(u.merge(UserFile(plans = listOf(plan("p2", updated = now - 5)))))
    }
}
