/*
 * Draws the study-schedule screens in Compose: an overview page with a month calendar, this
 * month's birthdays, the chosen day's session cards and one card per plan; a detail page for a
 * single plan; and a dialog that creates or edits a plan. Sessions come from PlanCal.sessions for
 * each StudyPlan, and UserData.allSessions merges them across plans sorted by date, so the
 * calendar, cards and share texts all read one derived list. Only UI state is kept here, in
 * remember: the visible month, the selected day key, dialog flags and a draft plan. Every change
 * to plans, leaders, tasks or done marks goes through UserData methods such as savePlan,
 * setLeader, addTask and toggleSessionDone. Days are matched everywhere by PlanSession.key, the
 * string PlanCal.key makes from a timestamp, so the grid, the selected day and the cards agree by
 * comparing those keys.
 */
package app.elvarix.chadao

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.UUID

/**
 * 排期：查经日程的入口页 —— 月历 + 本月生日 + 当天安排 + 排期列表；
 * 新建查经日程放进 PlanEditor。
 */

/** 全部排期日期（按日期排序） */
val UserData.allSessions: List<PlanSession>
    get() = plans.values.flatMap { PlanCal.sessions(it) }.sortedBy { it.date }

/** 接下来的排期（今天起、未完成），最多几条 */
fun UserData.upcoming(limit: Int = 6): List<PlanSession> {
    // The cut-off is the start of today, not now, so a session dated any time today that is not
    // yet done still counts as upcoming. allSessions is already sorted by date, so take(limit)
    // keeps the nearest ones: eight matching sessions with limit 6 give the first six.
    val today = PlanCal.startOfDay(System.currentTimeMillis())
    return allSessions.filter { !it.done && it.date >= today }.take(limit)
}

// ─── 排期 ───

@Composable
fun PlansScreen() {
    // allSessions is a getter that is rebuilt from data.plans on each recomposition, so the page
    // always reflects the current plans map.
    val data = LocalUser.current; val nav = LocalNav.current
    val allSessions = data.allSessions // 所有排期的具体日期
    // month holds any timestamp inside the month on show; MonthGrid moves to day 1 itself, so the
    // time of day kept here has no effect.
    var month by remember { mutableLongStateOf(PlanCal.startOfDay(System.currentTimeMillis())) }
    // selKey stays null until the user taps a calendar day; null means the page picks its own day
    // below.
    var selKey by remember { mutableStateOf<String?>(null) }
    // creating opens PlanEditor with no plan at the end of this function.
    var creating by remember { mutableStateOf(false) }
    // The fallback day is the first not-done session from today on, else the last session overall,
    // else null when there are no sessions.
    val effKey = selKey ?: run {
        val t = PlanCal.startOfDay(System.currentTimeMillis())
        allSessions.firstOrNull { !it.done && it.date >= t }?.key ?: allSessions.lastOrNull()?.key
    }
    Column(Modifier.fillMaxSize()) {
        // The bar's trailing slot holds the people and search shortcuts, each pushing a fixed
        // screen.
        Bar(tr("查经日程")) {
            IconButton(onClick = { nav.push(Screen.People) }) { Icon(Icons.Filled.Group, null, tint = Palette.ink2) }
            IconButton(onClick = { nav.push(Screen.Search) }) { Icon(Icons.Filled.Search, null, tint = Palette.ink2) }
        }
        // weight(1f) gives this column all height under the bar so it scrolls inside it; the last
        // item stays 110dp clear of the bottom edge.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // 月历
            MonthGrid(month, { month = it }, allSessions, effKey, { selKey = it })
            // 本月生日
            val birthdays = data.people.mapNotNull { m -> birthdayThisMonth(m)?.let { m to it } }.sortedBy { it.second }
            // Each pair holds a member and this year's birthday timestamp, sorted by that stamp so
            // names read in day order. The strip is left out when nobody has a birthday this
            // month.
            if (birthdays.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().background(Palette.amberBg.copy(0.55f), RoundedCornerShape(12.dp))
                        .clickable { nav.push(Screen.People) }.padding(13.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
                ) {
                    Icon(Icons.Filled.Cake, null, Modifier.size(16.dp), tint = Palette.amberD)
                    Column {
                        Text(tr("本月生日"), color = Palette.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song)
                        // Each entry is the name plus the last five characters of the birthday's
                        // PlanCal.key, joined with a middle dot.
                        Text(birthdays.joinToString(" · ") { (m, d) -> m.name + " " + PlanCal.key(d).takeLast(5) },
                            color = Palette.ink2, fontSize = 14.sp, fontFamily = Song)
                    }
                }
            }
            // 当天卡片
            val day = allSessions.filter { it.key == effKey }
            // With selKey null the fallback finds a session whenever any exist, so the no-schedule
            // text appears only when there are no sessions at all. A chosen key that matches no
            // session gets the nothing-today text.
            if (day.isEmpty()) {
                Text(
                    tr(if (selKey == null) "还没有排期。下面新建一份，整轮日期会自动排开。" else "这一天没有安排。"),
                    color = Palette.ink2, fontSize = 15.sp, fontFamily = Song,
                )
            } else day.forEach { s -> data.plans[s.planId]?.let { SessionCard(s, it) } }
            Text(tr("排期"), color = Palette.ink2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song)
            // Every plan gets a card in planList order; tapping opens its detail screen by id.
            data.planList.forEach { p -> PlanCard(p) { nav.push(Screen.PlanDetail(p.id)) } }
            OutlinedButton(
                onClick = { creating = true }, Modifier.fillMaxWidth().height(58.dp),
                shape = RoundedCornerShape(12.dp),
            ) { Text(tr("新建查经排期"), fontSize = 16.sp, fontFamily = Song) }
        }
    }
    // The editor is composed after the column as a dialog; onClose resets creating, and that is
    // its only way to close here.
    if (creating) PlanEditor(plan = null, onClose = { creating = false })
}

/**
 * n = 1 gives the plain every-week label; any other n fills the template, so 3 gives the
 * every-3-weeks text. That template ends in a space, keeping the weekday names callers append next
 * apart; the n = 1 label has none.
 */
fun everyNWeeksLabel(n: Int) =
    if (n == 1) tr("每周") else tr("每 {0} 周 ", n)

// ═════════════════════════════════════════════════════════════════════
//  MonthGrid —— 月格：周名表头 + 月份翻页 + 有记录着色 + 今日/选中态
// ═════════════════════════════════════════════════════════════════════
@Composable
fun MonthGrid(
    monthTs: Long, setMonth: (Long) -> Unit,
    sessions: List<PlanSession>, selectedKey: String?, onSelect: (String) -> Unit
) {
    // A copy of monthTs moved to day 1 gives the month's first day whatever day monthTs falls on;
    // the offset and the day count below both depend on it.
    val monthCal = PlanCal.cal().apply { timeInMillis = monthTs; set(Calendar.DAY_OF_MONTH, 1) }
    // Calendar.MONTH counts from 0, so +1 gives the month number shown in the title: MONTH 0 is
    // shown as 1.
    val ym = listOf(monthCal.get(Calendar.YEAR), monthCal.get(Calendar.MONTH) + 1)
    // getActualMaximum accounts for month length and leap years: 28 or 29 for February, 30 or 31
    // for other months.
    val daysInMonth = monthCal.getActualMaximum(Calendar.DAY_OF_MONTH)
    // 月 1 号的周几（Calendar: SUN=1..SAT=7 → 周日=0 起算的偏移）
    val firstDowOff = (monthCal.get(Calendar.DAY_OF_WEEK) - 1) % 7

    // 所有计划按日归档：key → list（同日多篇优先取第一篇）
    val dayMap = sessions.groupBy { it.key }
    // Today's key comes from the same PlanCal.key as the cells, so the today ring appears only
    // when the shown month contains today.
    val today = PlanCal.key(System.currentTimeMillis())
    // In the editor weekdayNames[w - 1] labels Calendar weekday w, where SUNDAY is 1, so index 0
    // is Sunday's name: the same zero the first-day offset counts from.
    val dowShort = PlanCal.weekdayNames

    Column(Modifier.card()) {
        // ── 月份标题 + 翻页 ──
        Row(
            Modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Paging works on monthTs itself. Calendar.add clamps the day, so 31 March minus one
            // month gives the last day of February, still inside the intended month.
            IconButton(onClick = {
                setMonth(PlanCal.cal().apply { timeInMillis = monthTs; add(Calendar.MONTH, -1) }.timeInMillis)
            }) { Text("‹", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp, color = Palette.ink) }
            Spacer(Modifier.weight(1f))
            // Year and month come from the day-1 calendar above, not straight from monthTs.
            Text(
                tr("{0} 年 {1} 月", ym[0], ym[1]),
                color = Palette.ink, fontWeight = FontWeight.SemiBold, fontSize = 18.sp, fontFamily = Ming
            )
            Spacer(Modifier.weight(1f))
            // Same as the back button with +1; add rolls the year, so December plus one month
            // lands in January of the next year.
            IconButton(onClick = {
                setMonth(PlanCal.cal().apply { timeInMillis = monthTs; add(Calendar.MONTH, 1) }.timeInMillis)
            }) { Text("›", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp, color = Palette.ink) }
        }
        // ── 周名表头 ──
        Row(
            Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
        ) {
            // Each name gets weight(1f), the same weight the day cells use, so each header sits
            // over its column of days.
            for (i in dowShort.indices) {
                Text(
                    dowShort[i],
                    modifier = Modifier.weight(1f),
                    color = Palette.ink2, fontSize = 13.sp, fontFamily = Song, textAlign = TextAlign.Center
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // ── 日期格 ───────
        // 周偏移（月 1 号距周日距离）放进首批；后续周全部 7 格
        var rowStartDay = 1
        // Each pass is one week row. After the first row rowStartDay is 8 - firstDowOff, then it
        // grows by 7. With offset 3, rows start at 1, 5, 12, 19 and 26, and the loop stops once
        // rowStartDay passes daysInMonth.
        while (rowStartDay <= daysInMonth) {
            Row(
                Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
            ) {
                // Seven slots per row. In the first row slot d holds day d + 1 - firstDowOff; in
                // later rows it holds rowStartDay + d.
                for (d in 0 until 7) {
                    // 首批带偏移；后批 rowStartDay 起数
                    val dayNum = if (rowStartDay == 1) rowStartDay + d - firstDowOff else rowStartDay + d
                    // Slots before day 1 and slots past the month's end become blank spacers of
                    // the same 56dp height, which keeps the columns aligned. With firstDowOff 5
                    // the first row has blanks in slots 0 to 4 and days 1 and 2 in slots 5 and 6.
                    if (dayNum !in 1..daysInMonth || (rowStartDay == 1 && d < firstDowOff)) {
                        Spacer(Modifier.weight(1f).height(56.dp)); continue
                    }
                    // The cell's key is built by setting the day on a copy of monthTs and passing
                    // it through PlanCal.key, the same function that made today and the session
                    // keys it is compared with.
                    val k = PlanCal.key(
                        PlanCal.cal().apply { timeInMillis = monthTs; set(Calendar.DAY_OF_MONTH, dayNum) }.timeInMillis
                    )
                    // Sessions on this day, in the order they had in the sessions list; empty when
                    // there are none.
                    val arr = dayMap[k].orEmpty()
                    val isToday = k == today; val isSel = k == selectedKey
                    // A day counts as done only when it has sessions and all of them are done; a
                    // single open session keeps the clay colour.
                    val isDone = arr.isNotEmpty() && arr.all { it.done }
                    // Background shows state: transparent with no sessions, leaf when all are
                    // done, clay otherwise. The cell is clickable only when it has sessions, so
                    // onSelect never receives the key of an empty day.
                    Column(
                        Modifier.weight(1f).height(56.dp).padding(1.dp)
                            .background(
                                if (arr.isEmpty()) Color.Transparent
                                else if (isDone) Palette.leafBg else Palette.clayBg,
                                RoundedCornerShape(8.dp)
                            )
                            .border(
                                if (isSel) 2.dp else if (isToday) 1.5.dp else 0.dp,
                                when {
                                    // Selection wins over today: a selected cell that is also
                                    // today gets the 2dp clay border, not the amber one.
                                    isSel   -> Palette.clay
                                    isToday -> Palette.amberD
                                    else    -> Color.Transparent
                                },
                                RoundedCornerShape(8.dp)
                            )
                            .clickable(enabled = arr.isNotEmpty()) { onSelect(k) },
                        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Day numbers are bold and dark only on days that have sessions.
                        Text(
                            dayNum.toString(),
                            color = if (arr.isNotEmpty()) Palette.ink else Palette.ink2,
                            fontWeight = if (arr.isNotEmpty()) FontWeight.Bold else FontWeight.Normal,
                            fontSize = 15.sp
                        )
                        // 首篇：书名+章；多篇标 +N
                        arr.firstOrNull()?.let { s ->
                            Text(
                                "${trShort(s.bookName)} ${s.chapters.firstOrNull()}".trim(),
                                color = if (isDone) Palette.leafD else Palette.clayD,
                                fontSize = 10.sp, fontWeight = FontWeight.Medium,
                                maxLines = 1
                            )
                            // With several sessions only the first is named and the rest are
                            // counted: three sessions show the first label and +2.
                            if (arr.size > 1) Text("+${arr.size - 1}", color = Palette.ink2, fontSize = 9.sp)
                        }
                    }
                }
            }
            // 下一批起始日：首批只占 7-偏移 格，其后每批 7 格
            rowStartDay += 7 - (if (rowStartDay == 1) firstDowOff else 0)
            if (rowStartDay == 1) rowStartDay = 8 - firstDowOff
        }
    }
}

/**
 * Moves millis back one calendar month and passes the result to onChange; Calendar.add clamps a
 * 31st to the last day of the target month.
 */
private fun prevMonthClick(onChange: (Long) -> Unit, millis: Long) {
    val c = PlanCal.cal()
    c.timeInMillis = millis
    c.add(Calendar.MONTH, -1)
    onChange(c.timeInMillis)
}

/**
 * Forward counterpart of prevMonthClick; going past December rolls into January of the next year.
 */
private fun nextMonthClick(onChange: (Long) -> Unit, millis: Long) {
    val c = PlanCal.cal()
    c.timeInMillis = millis
    c.add(Calendar.MONTH, 1)
    onChange(c.timeInMillis)
}

/** 计划卡片：整段可点开，显示进度、下次安排、日程与名单。 */
@Composable
fun PlanCard(plan: StudyPlan, onClick: () -> Unit) {
    // PlanCal.sessions gives the plan's whole round; the done count, next session and progress bar
    // all come from this one list.
    val sessions = PlanCal.sessions(plan)
    val done = sessions.count { it.done }
    // next is the first session not yet done in list order, even if its date has passed; it is
    // null once every session is done.
    val next = sessions.firstOrNull { !it.done }
    Column(
        Modifier.card()
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                plan.name,
                fontFamily = Song,
                color = Palette.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            // Done count over total: 3 done out of 12 sessions shows 3/12.
            Text("$done/${sessions.size}", fontFamily = Song, color = Palette.amberD, fontSize = 14.sp)
        }
        // A plan with no sessions gets an empty bar instead of 0 / 0f, which would give NaN.
        LinearProgressIndicator(
            progress = { if (sessions.isEmpty()) 0f else done / sessions.size.toFloat() },
            modifier = Modifier.fillMaxWidth(),
            color = Palette.clay,
            trackColor = Palette.edge,
        )
        // With a next session the line gives its day, the plan's time and its chapters; with none
        // it shows the finished text in the leaf colour.
        Text(
            next?.let { tr("下次 {0} {1} · {2}", PlanCal.dayLabel(it.date), plan.timeLabel, it.chapterLabel) } ?: tr("整轮已查完"),
            fontFamily = Song,
            color = if (next == null) Palette.leafD else Palette.ink2,
            fontSize = 15.sp,
        )
        // Interval label, then weekdays sorted and named through weekdayNames[w - 1], then time
        // range and chapters per session. Weekdays {4, 2} are sorted to [2, 4] and read from
        // indexes 1 and 3.
        Text(
            everyNWeeksLabel(plan.everyNWeeks) +
                plan.weekdays.sorted().joinToString(tr("、")) { PlanCal.weekdayNames[it - 1] } +
                tr(" {0} · 每次 {1} 章", plan.timeRangeLabel, plan.perSession),
            fontFamily = Song, color = Palette.ink2, fontSize = 13.sp,
        )
        // The strip marks the next session's leader and is skipped when the roster is empty, so
        // this card never shows the add-people prompt.
        if (plan.roster.isNotEmpty()) RosterStrip(plan, next?.leaderId, true)
    }
}

/** Card for the next reading session of a plan, with chapter, meeting and calendar links. */
@Composable
fun NextSessionCard(session: PlanSession) {
    // The book for session.bookId; when the store has no such book it is null, and the chapter
    // links below are disabled.
    val store = LocalStore.current
    val nav = LocalNav.current
    val context = LocalContext.current
    val book = store.book(session.bookId)
    Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr("第 {0}/{1} 次 · {2}", session.index, session.total, session.planName),
                color = Palette.amberD, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song
            )
            Spacer(Modifier.weight(1f))
            Text(
                PlanCal.dayLabel(session.date), color = Palette.clayD,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song
            )
        }
        Text(
            session.chapterLabel,
            modifier = Modifier.clickable(enabled = book != null) {
                // Opens the first chapter in study mode; chapters.first() needs a non-empty list
                // and throws NoSuchElementException on an empty one.
                book?.let { nav.push(Screen.Chapter(it, session.chapters.first(), study = true)) }
            },
            color = Palette.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = Ming
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The study button is drawn only when the book exists.
            book?.let {
                Text(
                    tr("去查经"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song,
                    color = Palette.onClay,
                    modifier = Modifier.background(Palette.clay, RoundedCornerShape(50))
                        .clickable { nav.push(Screen.Chapter(it, session.chapters.first(), study = true)) }
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                )
            }
            // The meeting button appears only when the session has a meeting value.
            session.meeting?.let { link ->
                Row(
                    Modifier.background(Palette.clayBg, RoundedCornerShape(50))
                        .clickable {
                            // Text starting with http or zoommtg is opened with ACTION_VIEW; any
                            // other text is passed to ClipScripture.copy instead.
                            if (link.startsWith("http") || link.startsWith("zoommtg"))
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                            else ClipScripture.copy(context, link)
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Filled.Videocam, null, tint = Palette.clayD,
                        modifier = Modifier.size(14.dp)
                    )
                    Text(
                        tr("进会议"), color = Palette.clayD, fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold, fontFamily = Song
                    )
                }
            }
            // Pushes the Plans screen onto the stack rather than popping back to it.
            Text(
                tr("看日历"), color = Palette.clayD, fontSize = 15.sp,
                fontFamily = Song,
                modifier = Modifier.background(Palette.clayBg, RoundedCornerShape(50))
                    .clickable { nav.push(Screen.Plans) }
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            )
        }
    }
}

/**
 * Card for one session, used on the overview and detail pages: day header with done toggle,
 * chapter link, action chips, leader picker, roster and a task list with an input. Its remember
 * state holds the new-task text, the done dialog and the leader menu; every edit goes to UserData
 * addressed by plan.id and s.key.
 */
@Composable
fun SessionCard(s: PlanSession, plan: StudyPlan) {
    val user = LocalUser.current
    val store = LocalStore.current
    val nav = LocalNav.current
    val ctx = LocalContext.current
    // Book lookup for the chapter link; the chips row looks it up again from the store.
    val book = store.book(s.bookId)
    var newTask by remember { mutableStateOf("") }
    // The done icon only opens a confirm dialog; the mark flips in the dialog's confirm button.
    var confirmDone by remember { mutableStateOf(false) }
    var showLeaderMenu by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.card(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(PlanCal.dayLabel(s.date), fontSize = 18.sp,
                 fontWeight = FontWeight.SemiBold, color = Palette.ink,
                 fontFamily = Ming)
            Spacer(Modifier.width(6.dp))
            Text(s.timeRange, fontSize = 14.sp, color = Palette.ink2,
                fontFamily = Song)
            Spacer(Modifier.weight(1f))
            Text(tr("第 {0}/{1} 次", s.index, s.total),
                 fontSize = 13.sp, color = Palette.amberD, fontFamily = Song)
            // Icon and tint follow s.done; the tap itself does not change the session.
            IconButton(onClick = { confirmDone = true }, modifier = Modifier.size(30.dp)) {
                Icon(
                    if (s.done) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                    contentDescription = null,
                    tint = if (s.done) Palette.leafD else Palette.edge,
                )
            }
        }
        // Which text is read at this time.
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chapter text dims once the session is done and is clickable only when the book
            // exists.
            Text(
                s.chapterLabel,
                color = if (s.done) Palette.ink2 else Palette.ink,
                fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = Ming,
                modifier = Modifier.clickable(enabled = book != null) {
                    // Opens the session's first chapter.
                    if (book != null) nav.push(
                        Screen.Chapter(book, s.chapters.first(), study = true)
                    )
                },
            )
            Spacer(Modifier.weight(1f))
        }
        // Actions row.
        FlowRowSimple {
            store.book(s.bookId)?.let {
                Chip(tr("查经"), Palette.clayD, Palette.clayBg,
                    onClick = { nav.push(Screen.Chapter(it, s.chapters.first(), study = true)) })
            }
            // Builds the text with shareText and sends it as plain text through a chooser, so the
            // user picks the receiving app.
            Chip(tr("分享"), Palette.clayD, Palette.clayBg, onClick = {
                val text = shareText(s, plan)
                val i = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text)
                }
                ctx.startActivity(Intent.createChooser(i, tr("分享这一次")))
            })
            s.meeting?.let { url ->
                Chip(tr("进会议"), Palette.onClay, Palette.clay, onClick = {
                    runCatching {
                        ctx.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(if ("://" in url) url else "https://$url")
                            )
                        )
                    }
                })
            }
        }

        // Leader chip: tap to pick a leader, or open the roster when it is empty.
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr("谁带"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                 color = Palette.ink2, fontFamily = Song)
            Box {
                // Shows the leader's name, else a prompt chosen by the roster: build a roster when
                // it is empty, not yet assigned when it is not.
                Text(
                    s.leaderName ?: tr(if (plan.roster.isEmpty()) "建名单" else "未排"),
                    color = if (s.leaderName == null) Palette.ink2 else Palette.clayD,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = Song,
                    modifier = Modifier
                        .background(Palette.clayBg, CircleShape)
                        .clickable {
                            // An empty roster has nobody to pick, so the tap opens the roster page
                            // instead of the menu.
                            if (plan.roster.isEmpty()) nav.push(Screen.Roster(plan.id))
                            else showLeaderMenu = true
                        }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
                // The menu is anchored in this Box beside the label; every choice also closes it.
                DropdownMenu(expanded = showLeaderMenu, onDismissRequest = { showLeaderMenu = false }) {
                    // Each entry calls setLeader with plan id, session key and member id; only
                    // roster members are offered, not guests.
                    plan.roster.forEach { m ->
                        DropdownMenuItem(
                            text = { Text("${m.name} · ${roleLabel(m.role)}") },
                            onClick = {
                                user.setLeader(plan.id, s.key, m.id)
                                showLeaderMenu = false
                            },
                        )
                    }
                    // The clear entry appears only when a leader is set; it calls setLeader with
                    // null.
                    if (s.leaderId != null) {
                        DropdownMenuItem(
                            text = { Text(tr("清空")) },
                            onClick = {
                                user.setLeader(plan.id, s.key, null)
                                showLeaderMenu = false
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.weight(1f))
            // The count button opens the same roster page whatever the roster size.
            TextButton(onClick = { nav.push(Screen.Roster(plan.id)) }) {
                Text(tr("名单 {0} 人", plan.roster.size), fontSize = 13.sp,
                     color = Palette.amberD)
            }
        }
        // Shows roster and guests with this session's leader marked; hidden when the plan has
        // neither.
        if (plan.roster.isNotEmpty() || plan.guestList.isNotEmpty()) {
            RosterStrip(plan, sessionLeaderId = s.leaderId, showAll = true)
        }

        // Tasks
        s.tasks.forEach { task ->
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Toggle and remove both address the task by plan id, session key and task id.
                IconButton(
                    onClick = { user.toggleTask(plan.id, s.key, task.id) },
                    modifier = Modifier.size(26.dp),
                ) {
                    Icon(
                        if (task.done) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
                        contentDescription = null,
                        tint = if (task.done) Palette.leafD else Palette.edge,
                        modifier = Modifier.size(18.dp),
                    )
                }
                Text(task.text,
                    color = if (task.done) Palette.ink2 else Palette.ink,
                    fontSize = 15.sp, fontFamily = Song)
                // A task bound to a member shows that member's name as a chip; when plan.member
                // finds nobody, no chip is drawn.
                plan.member(task.memberId)?.let {
                    Text(it.name, color = Palette.clayD, fontSize = 12.sp,
                         fontFamily = Song,
                         modifier = Modifier
                             .background(Palette.clayBg, CircleShape)
                             .padding(horizontal = 7.dp, vertical = 2.dp))
                }
                Spacer(Modifier.weight(1f))
                // The task is removed at once, with no confirm step.
                IconButton(onClick = { user.removeTask(plan.id, s.key, task.id) },
                    modifier = Modifier.size(24.dp)) {
                    Icon(Icons.Filled.Close, contentDescription = null,
                         tint = Palette.ink2, modifier = Modifier.size(14.dp))
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = newTask,
                onValueChange = { newTask = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(tr("加个待办…"), fontFamily = Song) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Palette.scripture, unfocusedContainerColor = Palette.scripture,
                    focusedBorderColor = Palette.clay, unfocusedBorderColor = Palette.edge,
                ),
            )
            // The text is trimmed and added with no member, then the field clears. The button is
            // disabled while the text is blank, so an empty task is never added from here.
            IconButton(
                onClick = { user.addTask(plan.id, s.key, newTask.trim(), null); newTask = "" },
                enabled = newTask.isNotBlank(),
            ) {
                Icon(Icons.Filled.AddCircle, contentDescription = null,
                     tint = if (newTask.isNotBlank()) Palette.clayD else Palette.edge)
            }
        }
    }

    // Titles and confirm label are chosen by s.done when drawn: a done session is offered a change
    // back, an open one a mark as done. Confirm calls toggleSessionDone and closes; cancel or
    // dismiss closes with no change.
    if (confirmDone) {
        AlertDialog(
            onDismissRequest = { confirmDone = false },
            confirmButton = {
                TextButton(onClick = {
                    user.toggleSessionDone(plan.id, s.key); confirmDone = false
                }) { Text(tr(if (s.done) "改回没查完" else "查完了")) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDone = false }) { Text(tr("算了")) }
            },
            title = { Text(tr(if (s.done) "把这次改回没查完？" else "这次查完了？")) },
            containerColor = Palette.card,
        )
    }
}

internal fun shareText(s: PlanSession, plan: StudyPlan): String {
    val sb = StringBuilder()
    sb.appendLine(tr("【{0}】{1} {2}", plan.name, PlanCal.dayLabel(s.date), s.timeRange))
    sb.appendLine(tr("经文：{0}（第 {1}/{2} 次）", s.chapterLabel, s.index, s.total))
    // The leader line is left out when no leader is set.
    s.leaderName?.let { sb.appendLine(tr("带领：{0}", it)) }
    // Tasks with blank text are skipped; when none are left the task line is omitted.
    val ts = s.tasks.filter { it.text.isNotBlank() }
    if (ts.isNotEmpty()) {
        sb.appendLine(tr("分工：") + ts.joinToString(tr("、")) { t ->
            val n = plan.member(t.memberId)?.name
            // A task with a found member reads as its text with the name in brackets through the
            // tr template; any other task is its text alone.
            if (n != null) tr("{0}（{1}）", t.text, n) else t.text
        })
    }
    // The meeting line uses append, not appendLine, so the text ends without a line break when a
    // meeting is set.
    s.meeting?.let { sb.append(tr("会议：{0}", it)) }
    return sb.toString()
}

/** 该成员生日若在本月，返回今年生日当天零点的时间戳，否则返回 null。 */
internal fun birthdayThisMonth(m: Member): Long? {
    // Without both a month and a day the date cannot be placed, so the member is skipped.
    val bm = m.birthMonth ?: return null
    val bd = m.birthDay ?: return null
    // Both calendars come from Calendar.getInstance, with the default time zone and locale, not
    // from PlanCal.cal().
    val now = Calendar.getInstance()
    val c = Calendar.getInstance()
    c.set(Calendar.YEAR, now.get(Calendar.YEAR))
    // Member months count from 1 while Calendar.MONTH counts from 0, hence bm - 1.
    c.set(Calendar.MONTH, bm - 1)
    c.set(Calendar.DAY_OF_MONTH, bd)
    // Clearing the time gives the birthday's midnight, so members born on the same day get equal
    // stamps and sort together.
    c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
    c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
    // Only a date that resolves inside the current month is returned; any other gives null.
    return if (c.get(Calendar.MONTH) == now.get(Calendar.MONTH)) c.timeInMillis else null
}

/**
 * A pill-shaped clickable label whose text colour, background and click handler all come from the
 * caller.
 */
@Composable
internal fun Chip(text: String, color: Color, bg: Color, onClick: () -> Unit) {
    Text(
        text,
        color = color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song,
        modifier = Modifier
            .background(bg, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    )
}

/**
 * Lays content in one Row with 8dp gaps, centred vertically; the items stay on a single line.
 */
@Composable
internal fun FlowRowSimple(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) { content() }
}

/**
 * Plain getter for a MutableState<String>; addSessionTask pairs it with writeNewTask to read the
 * text and then clear it.
 */
private fun readNewTask(state: MutableState<String>): String {
    return state.value
}

/**
 * Replaces the state's value; composables reading that state recompose.
 */
private fun writeNewTask(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Plain getter for the done-confirm flag.
 */
private fun readConfirmDone(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Plain setter for the done-confirm flag.
 */
private fun writeConfirmDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Plain getter for the leader-menu flag.
 */
private fun readShowLeaderMenu(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Plain setter for the leader-menu flag.
 */
internal fun writeShowLeaderMenu(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Flips one task's done mark through UserData, addressed by plan id, session key and task id.
 */
private fun toggleSessionTask(
    data: UserData,
    plan: StudyPlan,
    s: PlanSession,
    t: SessionTask
) {
    data.toggleTask(plan.id, s.key, t.id)
}

/**
 * Deletes one task through UserData, using the same three ids.
 */
private fun removeSessionTask(
    data: UserData,
    plan: StudyPlan,
    s: PlanSession,
    t: SessionTask
) {
    data.removeTask(plan.id, s.key, t.id)
}

/**
 * Adds the text as it stands, untrimmed and with no member, then clears the state. The read must
 * come before the clear, or an empty task would be added.
 */
private fun addSessionTask(
    data: UserData,
    plan: StudyPlan,
    s: PlanSession,
    newTaskText: MutableState<String>
) {
    data.addTask(plan.id, s.key, readNewTask(newTaskText), null)
    writeNewTask(newTaskText, "")
}

/**
 * 编辑一套读经规划；新建时先选书卷。
 */
@Composable
fun PlanEditor(plan: StudyPlan?, onClose: () -> Unit) {
    // The draft is a full StudyPlan copy replaced on every change; nothing reaches UserData until
    // save.
    val store = LocalStore.current
    val user = LocalUser.current
    val context = LocalContext.current

    // 新建时先选书卷；已有规划则直接进编辑
    var pickingBook by remember { mutableStateOf(plan == null) }
    // 新规划默认：马可福音 1–16 章，每次 1 章，19:30 至 21:30
    var draft by remember {
        // remember has no key, so the draft is built once when the editor appears and later
        // changes to plan are not picked up while it is open. A new plan gets a random UUID and
        // today's midnight as start; 1170 and 1290 are minutes after midnight, 19 × 60 + 30 and 21
        // × 60 + 30, the encoding the hour and minute rows split with / 60 and % 60.
        mutableStateOf(
            plan ?: StudyPlan(
                UUID.randomUUID().toString(), "", "MRK", "马可福音", 1, 16, 1,
                PlanCal.startOfDay(System.currentTimeMillis()), listOf(Calendar.WEDNESDAY), 1, 1170, 1290,
                updated = System.currentTimeMillis(),
            )
        )
    }

    // The draft moved to the picked book: chapters 1 to its last, a default name while none is typed.
    fun freshPlan(bookId: String): StudyPlan {
        // An id the store cannot resolve leaves the draft as it was.
        val b = store.book(bookId) ?: return draft
        // A typed name is kept; a blank one becomes the book's group name through the tr template.
        // The chapter range resets to the whole book, so a 28-chapter book gives 1 to 28 and no
        // range from the old book survives the switch.
        return draft.copy(
            name = draft.name.ifBlank { tr("{0}小组", tr(b.name)) },
            bookId = b.id, bookName = b.name, fromChapter = 1, toChapter = b.chapters,
        )
    }

    if (pickingBook) {
        // Cancel or an outside tap calls onClose and closes the whole editor, so when an existing
        // plan has reopened this picker its unsaved draft is dropped too.
        AlertDialog(
            onDismissRequest = onClose,
            containerColor = Palette.card,
            confirmButton = { TextButton(onClose) { Text("取消") } },
            title = { Text("选择经卷", fontFamily = Song, color = Palette.ink) },
            text = {
                LazyColumn(Modifier.height(420.dp)) {
                    // Picking a book moves the draft to that book through freshPlan, then switches
                    // to the editor.
                    items(store.books, key = { it.id }) { b ->
                        BookItem(b, onPick = {
                            draft = freshPlan(bookId = b.id)
                            pickingBook = false
                        })
                    }
                }
            },
        )
        // The early return keeps the form from composing while the picker is open; onPick sets
        // pickingBook to false, which brings the form back.
        return
    }

    // A local function, so the confirm button can take ::save.
    fun save() {
        user.savePlan(draft)
        PlanNotify.refresh(context, user)   // 规划变更即刷新备课提醒
        // Closing comes last, after the save and the reminder refresh.
        onClose()
    }

    // Save is disabled while no weekday is chosen; cancel and outside taps close without saving.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = Palette.card,
        confirmButton = {
            TextButton(onClick = ::save, enabled = draft.weekdays.isNotEmpty()) { Text("保存") }
        },
        dismissButton = { TextButton(onClose) { Text("取消") } },
        title = { Text("读经规划", fontFamily = Song, color = Palette.ink) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedTextField(
                    value = draft.name, onValueChange = { draft = draft.copy(name = it) },
                    modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("规划名称") },
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("书卷"), fontFamily = Song, color = Palette.ink, fontSize = 15.sp)
                    Spacer(Modifier.weight(1f))
                    // Reopens the book picker; picking a book resets the chapter range as in
                    // freshPlan.
                    TextButton(onClick = { pickingBook = true }, content = { PickLabel(draft) })
                }
                // Both chapter rows are bounded by the book's chapter count, or 1 when the book is
                // not in the store; each row is bounded on its own.
                NumberRow(tr("从第几章"), draft.fromChapter, 1, store.book(draft.bookId)?.chapters ?: 1) {
                    draft = draft.copy(fromChapter = it)
                }
                NumberRow(tr("到第几章"), draft.toChapter, 1, store.book(draft.bookId)?.chapters ?: 1) {
                    draft = draft.copy(toChapter = it)
                }
                // Chapters per session run from 1 to 10.
                NumberRow(tr("每次几章"), draft.perSession, 1, 10) { draft = draft.copy(perSession = it) }
                // The session count is recomputed from the draft on each recomposition, so it
                // follows every change above.
                Text(tr("一共排 {0} 次", PlanCal.sessions(draft).size), fontSize = 12.sp, color = Palette.ink2)

                Text(tr("星期几"), fontFamily = Song, color = Palette.ink2, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // w runs 1 to 7 as Calendar weekday numbers with Sunday as 1; weekdayNames[w -
                    // 1] labels each button.
                    for (w in 1..7) {
                        val on = w in draft.weekdays
                        Text(
                            PlanCal.weekdayNames[w - 1],
                            color = if (on) Palette.onClay else Palette.ink2, fontFamily = Song, fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .weight(1f)
                                .background(if (on) Palette.clay else Palette.clayBg.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                                .clickable {
                                    // A tap removes a chosen day or adds a missing one; a day is
                                    // added only when absent, so it appears at most once.
                                    draft = draft.copy(weekdays =
                                        if (on) draft.weekdays - w else draft.weekdays + w)
                                }
                                .padding(vertical = 8.dp),
                        )
                    }
                }

                // Repeat interval from 1 to 6 weeks.
                NumberRow(tr("每几周一次"), draft.everyNWeeks, 1, 6) { draft = draft.copy(everyNWeeks = it) }
                // The first day the round may use, moved a day per tap.
                fun shiftStart(days: Int) { draft = draft.copy(start = PlanCal.cal().apply { timeInMillis = draft.start; add(Calendar.DAY_OF_MONTH, days) }.timeInMillis) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("从哪天开始"), fontFamily = Song, color = Palette.ink, fontSize = 15.sp)
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { shiftStart(-1) }) { Text("‹", color = Palette.ink) }
                    // Start is shown through PlanCal.key; the arrows move it one day with
                    // Calendar.add, which crosses month and year ends.
                    Text(PlanCal.key(draft.start), fontFamily = Song, color = Palette.ink, fontSize = 15.sp)
                    TextButton(onClick = { shiftStart(1) }) { Text("›", color = Palette.ink) }
                }
                // Hours and minutes share one minutes-after-midnight field: setting hour 20 on
                // 1170 (19:30) gives 20 × 60 + 30 = 1230, keeping the minutes.
                NumberRow(tr("开始（时）"), draft.minute / 60, 0, 23) {
                    draft = draft.copy(minute = it * 60 + draft.minute % 60)
                }
                // Setting minute 45 on 1170 gives 1170 / 60 × 60 + 45 = 1140 + 45 = 1185; integer
                // division drops the old minutes and keeps the hour.
                NumberRow(tr("开始（分）"), draft.minute % 60, 0, 59) {
                    draft = draft.copy(minute = draft.minute / 60 * 60 + it)
                }
                // The end hour reads endMinuteValue but writes endMinute, keeping the end's
                // minutes the same way as the start rows.
                NumberRow(tr("结束（时）"), draft.endMinuteValue / 60, 0, 23) {
                    draft = draft.copy(endMinute = it * 60 + draft.endMinuteValue % 60)
                }

                // A blank entry is stored as null, so clearing the field removes the meeting from
                // the plan.
                OutlinedTextField(
                    value = draft.meetingURL ?: "", onValueChange = { draft = draft.copy(meetingURL = it.ifBlank { null }) },
                    modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("会议链接（腾讯会议/飞书等）") },
                )

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("到点提醒我"), fontFamily = Song, color = Palette.ink, fontSize = 15.sp)
                    Spacer(Modifier.weight(1f))
                    // The switch reads remindOn but writes remind.
                    Switch(checked = draft.remindOn, onCheckedChange = { draft = draft.copy(remind = it) })
                }
                // How long before the meeting the day's reminder comes.
                if (draft.remindOn) Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The lead-time chips appear only with reminders on; each sets remindAhead in
                    // minutes, and the chip equal to remindAheadMinutes is drawn filled.
                    listOf(15 to "15 分钟", 30 to "30 分钟", 60 to "1 小时", 120 to "2 小时").forEach { (m, label) ->
                        val on = draft.remindAheadMinutes == m
                        Chip(tr(label), if (on) Palette.onClay else Palette.clayD, if (on) Palette.clay else Palette.clayBg) { draft = draft.copy(remindAhead = m) }
                    }
                }
                // The note fills in the current lead time, 30 when the 30-minute chip is chosen.
                Text(
                    tr("聚会前 3 天、2 天、1 天各提醒一次备课，当天再提前 {0} 分钟提醒一次。", draft.remindAheadMinutes),
                    fontSize = 12.sp, color = Palette.ink2, fontFamily = Song,
                )
            }
        },
    )
}

/**
 * Detail page for one plan: roster strip, a month grid of its own sessions, the selected day's
 * cards and a list of every session. The bar's actions and the editor share the editing flag.
 */
@Composable
fun PlanDetailScreen(planId: String) {
    val user = LocalUser.current
    val nav = LocalNav.current
    val ctx = LocalContext.current
    // Nothing is drawn when planId is not in user.plans. The return comes before any remember, so
    // no state is created for a missing plan.
    val plan = user.plans[planId] ?: return
    // Rebuilt from the plan on each recomposition, so done marks and leaders follow user.plans.
    val sessions = PlanCal.sessions(plan)

    // The grid opens on the month of the first undone session, or on the current month when all
    // are done or there are none; remember keeps that start fixed afterwards.
    var month by remember { mutableLongStateOf(sessions.firstOrNull { !it.done }?.date ?: System.currentTimeMillis()) }
    var selKey by remember { mutableStateOf<String?>(null) }
    // editing is kept as a MutableState object so it can be handed to PlanDetailActions; isEditing
    // below reads and writes the same state.
    val editing = remember { mutableStateOf(false) }
    var isEditing by editing
    // menu is handed over the same way, to the actions built next.
    val menu = remember { mutableStateOf(false) }
    val actions = PlanDetailActions(ctx, plan, menu, nav, planId, user, editing)

    Column(Modifier.fillMaxSize()) {
        // The bar's trailing content calls actions with its row scope.
        Bar(plan.name, trailing = { actions(this) })

        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 110.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // 小组名单
            val nextLeader = sessions.firstOrNull { !it.done }?.leaderId
            Text(tr("小组名单"), color = Palette.ink2, fontFamily = Song, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            // Roster only, no guests, with the next undone session's leader marked.
            Box(Modifier.card()) { RosterStrip(plan, nextLeader) }

            // 月历
            MonthGrid(month, { month = it }, sessions, selKey, { selKey = it })
            // No card shows until a day is picked in the grid or the list below.
            if (selKey != null) {
                sessions.filter { it.key == selKey }.forEach { SessionCard(it, plan) }
            }

            // 整本课表
            Text(tr("全部 {0} 次", sessions.size), color = Palette.ink2, fontFamily = Song, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            // Every session gets a row in list order; a tap selects that day's key and shows its
            // cards above, while the grid keeps its current month.
            for (s in sessions) {
                Row(Modifier.card(pad = 10).clickable { selKey = s.key }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(tr("第 {0} 次", s.index), color = Palette.ink2, fontSize = 11.sp)
                    Text(PlanCal.dayLabel(s.date), color = if (s.done) Palette.ink2 else Palette.clayD, fontFamily = Song, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    Text(s.chapterLabel, color = if (s.done) Palette.ink2 else Palette.ink, fontFamily = Song, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    // A leader chip appears only when a leader is named; a tick marks done
                    // sessions.
                    s.leaderName?.let { Text(it, color = Palette.clayD, fontFamily = Song, fontSize = 12.sp, modifier = Modifier.background(Palette.clayBg, CircleShape).padding(horizontal = 7.dp, vertical = 2.dp)) }
                    if (s.done) Icon(Icons.Filled.CheckCircle, null, tint = Palette.leafD, modifier = Modifier.size(16.dp))
                }
            }
        }
    }

    // Closing clears the shared flag, so the dialog leaves on the next recomposition.
    if (isEditing) PlanEditor(plan) { isEditing = false }
}

// Builds the shareable text for a study plan: title, schedule, the next upcoming session
// and up to six sessions after it.
fun sharePlanText(p: StudyPlan): String {
    val builder = StringBuilder()
    // Upcoming means not done and dated from today's midnight on; the list keeps PlanCal.sessions
    // order.
    val upcoming = PlanCal.sessions(p).filter {
        !it.done && it.date >= PlanCal.startOfDay(System.currentTimeMillis())
    }
    builder.appendLine(tr("【{0}】", p.name))
    // Schedule line: interval label, sorted weekday names and time range, in the same form as the
    // plan card's summary.
    builder.appendLine(
        everyNWeeksLabel(p.everyNWeeks) +
            p.weekdays.sorted().joinToString(tr("、")) { PlanCal.weekdayNames[it - 1] } +
            " " + p.timeRangeLabel
    )
    val next = upcoming.firstOrNull()
    // With nothing upcoming both the next block and the list are left out, leaving only the title
    // and schedule lines.
    if (next != null) {
        builder.append('\n')
        builder.appendLine(tr("下次：{0} {1}", PlanCal.dayLabel(next.date), p.timeRangeLabel))
        builder.appendLine(tr("经文：{0}", next.chapterLabel))
        next.leaderName?.let { builder.appendLine(tr("带领：{0}", it)) }
        // The meeting line is added only for a non-blank meetingURL.
        p.meetingURL?.takeIf { it.isNotBlank() }?.let { builder.appendLine(tr("会议：{0}", it)) }
    }
    // rest skips the next session and keeps up to six: with ten upcoming, sessions 2 to 7 are
    // listed and the last three left out.
    val rest = upcoming.drop(1).take(6)
    if (rest.isNotEmpty()) {
        builder.append('\n')
        builder.appendLine(tr("接下来："))
        for (session in rest) {
            // A leader name is added after a middle dot; no leader adds nothing.
            val leader = session.leaderName?.let { " · $it" } ?: ""
            builder.appendLine(PlanCal.dayLabel(session.date) + " " + session.chapterLabel + leader)
        }
    }
    return builder.toString()
}

/**
 * One-line getter and setters over MutableState values for an editor flag and the plan draft.
 */
private fun readPlanEditorFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun writePlanEditorFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readPlanEditorPlan(state: MutableState<StudyPlan>): StudyPlan = state.value

/**
 * A labelled row showing [value] with buttons that step it by one, kept within [min]..[max].
 */
@Composable
private fun NumberRow(label: String, value: Int, min: Int, max: Int, onValueChange: (Int) -> Unit) {
    // Steps are refused, not clamped: minus does nothing at min, plus nothing at max. A value
    // already outside the range is not corrected; with max 16 and value 20, plus stays blocked
    // while minus still works.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Palette.ink, fontSize = 15.sp, fontFamily = Song)
        Spacer(Modifier.weight(1f))
        IconButton(onClick = { if (value > min) onValueChange(value - 1) }, modifier = Modifier.size(30.dp)) { Icon(Icons.Rounded.Remove, null, tint = Palette.ink, modifier = Modifier.size(18.dp)) }
        // widthIn keeps the number at least 34dp wide, so the buttons stay put between one and two
        // digits.
        Text("$value", color = Palette.ink, fontSize = 16.sp, fontFamily = Song, textAlign = TextAlign.Center, modifier = Modifier.widthIn(min = 34.dp))
        IconButton(onClick = { if (value < max) onValueChange(value + 1) }, modifier = Modifier.size(30.dp)) { Icon(Icons.Rounded.Add, null, tint = Palette.ink, modifier = Modifier.size(18.dp)) }
    }
}

/**
 * The plan's fixed members as name chips, the leader given marked; showAll adds the guests.
 * With nobody on the plan it offers the roster page.
 */
@Composable
fun RosterStrip(plan: StudyPlan, sessionLeaderId: String?, showAll: Boolean = false) {
    val nav = LocalNav.current
    // showAll chooses plan.everyone over plan.roster alone.
    val shown = if (showAll) plan.everyone else plan.roster
    // An empty list shows a tappable prompt to the roster page instead of chips.
    if (shown.isEmpty()) {
        Text(tr("还没有名单，点这里加人"), color = Palette.ink2, fontSize = 14.sp, fontFamily = Song,
            modifier = Modifier.clickable { nav.push(Screen.Roster(plan.id)) })
        return
    }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        shown.forEach { m ->
            val leads = m.id == sessionLeaderId
            // Guests are members not found in plan.roster by equality; they get the grey text
            // colour.
            val guest = m !in plan.roster
            Text(
                m.name,
                color = if (leads) Palette.onClay else if (guest) Palette.ink2 else Palette.clayD,
                fontSize = 13.sp, fontFamily = Song,
                modifier = Modifier.background(if (leads) Palette.clay else Palette.clayBg, CircleShape)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
    }
}

/** One book in the editor's picker: its name and chapter count; a tap picks it. */
@Composable
fun BookItem(b: BookInfo, onPick: () -> Unit) {
    // The whole row is the tap target; onPick takes no argument, so the caller closes over its
    // book.
    Row(Modifier.fillMaxWidth().clickable(onClick = onPick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(tr(b.name), color = Palette.ink, fontSize = 16.sp, fontFamily = Song)
        Spacer(Modifier.weight(1f))
        Text(tr("{0} 章", b.chapters), color = Palette.ink2, fontSize = 13.sp, fontFamily = Song)
    }
}

/** The editor's book button: the plan's book, tap to pick another. */
@Composable
fun PickLabel(p: StudyPlan) {
    // bookName passes through tr before display, like the names in the book picker.
    Text(tr(p.bookName), color = Palette.clayD, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song)
}
