package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar

// ═════════════════════════════════════════════════════════════════════
//  MonthGrid —— 月格：周名表头 + 月份翻页 + 有记录着色 + 今日/选中态
// ═════════════════════════════════════════════════════════════════════
@Composable
fun MonthGrid(
    monthTs: Long, setMonth: (Long) -> Unit,
    sessions: List<PlanSession>, selectedKey: String?, onSelect: (String) -> Unit
) {
    // Pinning the calendar to the 1st makes DAY_OF_WEEK give the first weekday. getActualMaximum
    // then gives this month's length, 28 to 31.
    val monthCal = PlanCal.cal().apply { timeInMillis = monthTs; set(Calendar.DAY_OF_MONTH, 1) }
    // Calendar.MONTH is zero-based, so 1 is added for display.
    val ym = listOf(monthCal.get(Calendar.YEAR), monthCal.get(Calendar.MONTH) + 1)
    val mdNum = monthCal.getActualMaximum(Calendar.DAY_OF_MONTH)
    // 月 1 号的周几（Calendar: SUN=1..SAT=7 → 周日=0 起算的偏移）
    val firstDowOff = (monthCal.get(Calendar.DAY_OF_WEEK) - 1) % 7

    // 所有计划按日归档：key → list（同日多篇优先取第一篇）
    val dayMap = sessions.groupBy { it.key }
    val today = PlanCal.key(System.currentTimeMillis())
    val dowShort = PlanCal.weekdayNames

    Column(Modifier.card()) {
        // ── 月份标题 + 翻页 ──
        Row(
            Modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Only the month matters here, because the grid resets to day 1. Calendar.add pulls an
            // overflowing day back to the target month's end, so 31 March minus one month stays in
            // February.
            IconButton(onClick = {
                setMonth(PlanCal.cal().apply { timeInMillis = monthTs; add(Calendar.MONTH, -1) }.timeInMillis)
            }) { Text("‹", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp, color = Palette.ink) }
            // Two equal-weight spacers centre the title between the arrows.
            Spacer(Modifier.weight(1f))
            Text(
                tr("{0} 年 {1} 月", ym[0], ym[1]),
                color = Palette.ink, fontWeight = FontWeight.SemiBold, fontSize = 18.sp, fontFamily = ming
            )
            Spacer(Modifier.weight(1f))
            IconButton(onClick = {
                setMonth(PlanCal.cal().apply { timeInMillis = monthTs; add(Calendar.MONTH, 1) }.timeInMillis)
            }) { Text("›", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp, color = Palette.ink) }
        }
        // ── 周名表头 ──
        Row(
            Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
        ) {
            // Each weekday name gets weight 1 like a day cell, so the header lines up with the
            // grid columns.
            for (i in dowShort.indices) {
                Text(
                    dowShort[i],
                    modifier = Modifier.weight(1f),
                    color = Palette.ink2, fontSize = 13.sp, fontFamily = song, textAlign = TextAlign.Center
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // ── 日期格 ───────
        // 周偏移（月 1 号距周日距离）放进首批；后续周全部 7 格
        var startDow = 1
        // Each pass is one week row. After the first row startDow is 8 - firstDowOff, then it
        // grows by 7. With offset 3, rows start at 1, 5, 12, 19 and 26, and the loop stops once
        // startDow passes mdNum.
        while (startDow <= mdNum) {
            Row(
                Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
            ) {
                for (d in 0 until 7) {
                    // 首批带偏移；后批 startDow 起数
                    val dayNum = if (startDow == 1) startDow + d - firstDowOff else startDow + d
                    // Blank cells keep the same weight and height as day cells so the columns stay
                    // aligned.
                    if (dayNum !in 1..mdNum || (startDow == 1 && d < firstDowOff)) {
                        Spacer(Modifier.weight(1f).height(56.dp)); continue
                    }
                    // This key goes through the same PlanCal.key as today, so the comparisons with
                    // today, selectedKey and dayMap use one format.
                    val k = PlanCal.key(
                        PlanCal.cal().apply { timeInMillis = monthTs; set(Calendar.DAY_OF_MONTH, dayNum) }.timeInMillis
                    )
                    val arr = dayMap[k].orEmpty()
                    val isToday = k == today; val isSel = k == selectedKey
                    // The isNotEmpty guard is needed because all() is true on an empty list.
                    // Without it, days with no plans would be coloured as done.
                    val isDone = arr.isNotEmpty() && arr.all { it.done }
                    // Only days with plans are clickable, so onSelect only receives keys that
                    // exist in dayMap.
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
                                    // Selected outranks today for both border width and colour, so
                                    // a selected today shows the clay 2.dp border.
                                    isSel   -> Palette.clay
                                    isToday -> Palette.amberD
                                    else    -> Color.Transparent
                                },
                                RoundedCornerShape(8.dp)
                            )
                            .clickable(enabled = arr.isNotEmpty()) { onSelect(k) },
                        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
                    ) {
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
                            // The count excludes the first plan, which is already shown above.
                            if (arr.size > 1) Text("+${arr.size - 1}", color = Palette.ink2, fontSize = 9.sp)
                        }
                    }
                }
            }
            // 下一批起始日：首批只占 7-偏移 格，其后每批 7 格
            startDow += 7 - (if (startDow == 1) firstDowOff else 0)
            if (startDow == 1) startDow = 8 - firstDowOff
        }
    }
}
