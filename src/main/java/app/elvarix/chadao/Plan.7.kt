package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID

/**
 * 编辑一套读经规划；新建时先选书卷。
 */
@Composable
fun PlanEditor(plan: StudyPlan?, onClose: () -> Unit) {
    val store = LocalStore.current
    val user = LocalUser.current
    val context = LocalContext.current

    // 新建时先选书卷；已有规划则直接进编辑
    var pickingBook by remember { mutableStateOf(plan == null) }
    // 新规划默认：马可福音 1–16 章，每次 1 章，19:30 至 21:30
    var draft by remember {
        mutableStateOf(
            plan ?: StudyPlan(
                UUID.randomUUID().toString(), "", "MRK", "马可福音", 1, 16, 1,
                PlanCal.startOfDay(System.currentTimeMillis()), listOf(4), 1, 1170, 1290,
                createdAt = System.currentTimeMillis(),
            )
        )
    }

    // While a book is being chosen, only the picker dialog shows; the return keeps the editor from
    // composing underneath it.
    if (pickingBook) {
        AlertDialog(
            onDismissRequest = onClose,
            containerColor = Palette.card,
            confirmButton = { TextButton(onClose) { Text("取消") } },
            title = { Text("选择经卷", fontFamily = song, color = Palette.ink) },
            text = {
                LazyColumn(Modifier.height(420.dp)) {
                    // Picking a book replaces the whole draft with freshPlan for that book, then
                    // switches to the editor.
                    items(store.books, key = { it.id }) { b ->
                        BookItem(b, onPick = {
                            draft = freshPlan(bookId = b.id)
                            pickingBook = false
                        })
                    }
                }
            },
        )
        return
    }

    // Save first, then refresh reminders, so the refresh sees the saved plan; close only after
    // both.
    fun save() {
        user.savePlan(draft)
        PlanNotify.refresh(context, user)   // 规划变更即刷新备课提醒
        onClose()
    }

    // Save stays disabled while no weekday is selected.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = Palette.card,
        confirmButton = {
            TextButton(onClick = ::save, enabled = draft.weekdays.isNotEmpty()) { Text("保存") }
        },
        dismissButton = { TextButton(onClose) { Text("取消") } },
        title = { Text("读经规划", fontFamily = song, color = Palette.ink) },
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
                    Text(tr("书卷"), fontFamily = song, color = Palette.ink, fontSize = 15.sp)
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { pickingBook = true }, content = { PickLabel(draft) })
                }
                // The upper bound comes from the chosen book; if the book isn't found, the bound
                // falls back to 1.
                NumberRow(tr("从第几章"), draft.fromChapter, 1, store.book(draft.bookId)?.chapters ?: 1) {
                    draft = draft.copy(fromChapter = it)
                }
                // Only each end's range is checked here; this row doesn't check that the end
                // chapter is at or after the start chapter.
                NumberRow(tr("到第几章"), draft.toChapter, 1, store.book(draft.bookId)?.chapters ?: 1) {
                    draft = draft.copy(toChapter = it)
                }
                NumberRow(tr("每次几章"), draft.perSession, 1, 10) { draft = draft.copy(perSession = it) }
                // Recomputed on every edit, so the count follows chapters, chapters per session
                // and weekdays as they change.
                Text(tr("一共排 {0} 次", PlanCal.sessions(draft).size), fontSize = 12.sp, color = Palette.ink2)

                Text(tr("星期几"), fontFamily = song, color = Palette.ink2, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (w in 1..7) {
                        val on = w in draft.weekdays
                        Text(
                            PlanCal.weekdayNames[w - 1],
                            color = if (on) Palette.onClay else Palette.ink2, fontFamily = song, fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .weight(1f)
                                .background(if (on) Palette.clay else Palette.clayBg.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                                .clickable {
                                    // The on check decides add or remove, so a day is never added
                                    // twice.
                                    draft = draft.copy(weekdays =
                                        if (on) draft.weekdays - w else draft.weekdays + w)
                                }
                                .padding(vertical = 8.dp),
                        )
                    }
                }

                NumberRow(tr("每几周一次"), draft.everyNWeeks, 1, 6) { draft = draft.copy(everyNWeeks = it) }
                // minute counts from midnight, for example 1170 is 19:30.
                NumberRow(tr("开始（时）"), draft.minute / 60, 0, 23) {
                    // Changing the hour keeps the minutes: from 1170, picking 20 gives 20 * 60 +
                    // 30 = 1230.
                    draft = draft.copy(minute = it * 60 + draft.minute % 60)
                }
                NumberRow(tr("开始（分）"), draft.minute % 60, 0, 59) {
                    // Changing the minutes keeps the hour: from 1170, picking 45 gives 1140 + 45 =
                    // 1185.
                    draft = draft.copy(minute = draft.minute / 60 * 60 + it)
                }
                // Only the end hour is editable; its minutes carry over, so 1290 with hour 22
                // gives 1350.
                NumberRow(tr("结束（时）"), draft.endMinuteValue / 60, 0, 23) {
                    draft = draft.copy(endMinute = it * 60 + draft.endMinuteValue % 60)
                }

                // A blank link is stored as null rather than an empty string.
                OutlinedTextField(
                    value = draft.meetingURL ?: "", onValueChange = { draft = draft.copy(meetingURL = it.ifBlank { null }) },
                    modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("会议链接（腾讯会议/飞书等）") },
                )

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("到点提醒我"), fontFamily = song, color = Palette.ink, fontSize = 15.sp)
                    Spacer(Modifier.weight(1f))
                    Switch(checked = draft.remindOn, onCheckedChange = { draft = draft.copy(remindOn = it) })
                }
                Text(
                    tr("聚会前 3 天、2 天、1 天各提醒一次备课，当天再提前 {0} 分钟提醒一次。", draft.remindAheadMinutes),
                    fontSize = 12.sp, color = Palette.ink2, fontFamily = song,
                )
            }
        },
    )
}
