package app.elvarix.chadao

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Card for one session of a plan. Every edit goes through `user` with the plan id and `s.key`. The
 * card keeps no copy of the session, so it redraws from the next `s` it is given.
 */
@Composable
fun SessionCard(s: PlanSession, plan: StudyPlan) {
    val user = localUser.current
    val store = localStore.current
    val nav = localNav.current
    val ctx = LocalContext.current
    val book = store.book(s.bookId)
    // Draft text for a new task. It is local to this card and lost when the card leaves
    // composition.
    var newTask by remember { mutableStateOf("") }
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
            // Position of this session in the plan, e.g. index 3 and total 8 read as "第 3/8 次".
            Text(tr("第 {0}/{1} 次", s.index, s.total),
                 fontSize = 13.sp, color = Palette.amberD, fontFamily = Song)
            // Tapping does not flip the state directly. It opens the confirm dialog below, which
            // works in both directions.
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
            // Only clickable when the book is found. first() throws on an empty list, so
            // `s.chapters` must hold at least one chapter.
            Text(
                s.chapterLabel,
                color = if (s.done) Palette.ink2 else Palette.ink,
                fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = Ming,
                modifier = Modifier.clickable(enabled = book != null) {
                    // Opens the session's first chapter.
                    if (book != null) nav.push(
                        Screen.Chapter(book, s.chapters.first(), highlight = true)
                    )
                },
            )
            Spacer(Modifier.weight(1f))
        }
        // Actions row.
        FlowRowSimple {
            // The chip appears only when the book is found.
            store.book(s.bookId)?.let {
                Chip(tr("查经"), Palette.clayD, Palette.clayBg,
                    onClick = { nav.push(Screen.Chapter(it, s.chapters.first(), highlight = true)) })
            }
            // A chooser is shown every time, so the user picks the target app rather than a
            // remembered default.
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
                Text(
                    s.leaderName ?: tr(if (plan.roster.isEmpty()) "建名单" else "未排"),
                    color = if (s.leaderName == null) Palette.ink2 else Palette.clayD,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = Song,
                    modifier = Modifier
                        .background(Palette.clayBg, CircleShape)
                        .clickable {
                            // With an empty roster there is nobody to pick, so the tap goes to the
                            // roster screen instead of opening an empty menu.
                            if (plan.roster.isEmpty()) nav.push(Screen.Roster(plan.id))
                            else showLeaderMenu = true
                        }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
                // Picking a member stores the member's id, not the name shown.
                DropdownMenu(expanded = showLeaderMenu, onDismissRequest = { showLeaderMenu = false }) {
                    plan.roster.forEach { m ->
                        DropdownMenuItem(
                            text = { Text("${m.name} · ${roleLabel(m.role)}") },
                            onClick = {
                                user.assignLeader(plan.id, s.key, m.id)
                                showLeaderMenu = false
                            },
                        )
                    }
                    // Shown only when a leader is set. Passing null as the member id clears the
                    // assignment.
                    if (s.leaderId != null) {
                        DropdownMenuItem(
                            text = { Text(tr("清空")) },
                            onClick = {
                                user.assignLeader(plan.id, s.key, null)
                                showLeaderMenu = false
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.weight(1f))
            // The count covers the roster only; guests are not included.
            TextButton(onClick = { nav.push(Screen.Roster(plan.id)) }) {
                Text(tr("名单 {0} 人", plan.roster.size), fontSize = 13.sp,
                     color = Palette.amberD)
            }
        }
        // The strip is hidden only when both the roster and the guest list are empty.
        if (plan.roster.isNotEmpty() || plan.guestList.isNotEmpty()) {
            RosterStrip(plan, sessionLeaderId = s.leaderId, showAll = true)
        }

        // Tasks
        s.tasks.forEach { task ->
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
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
                // The name badge shows only when `task.memberId` resolves to a member of this
                // plan. Otherwise the task shows without one.
                plan.member(task.memberId)?.let {
                    Text(it.name, color = Palette.clayD, fontSize = 12.sp,
                         fontFamily = Song,
                         modifier = Modifier
                             .background(Palette.clayBg, CircleShape)
                             .padding(horizontal = 7.dp, vertical = 2.dp))
                }
                Spacer(Modifier.weight(1f))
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
            // The stored text is trimmed, and the field is cleared after adding. The button is
            // disabled for blank input, so a whitespace-only task is never added.
            IconButton(
                onClick = { user.addTask(plan.id, s.key, newTask.trim()); newTask = "" },
                enabled = newTask.isNotBlank(),
            ) {
                Icon(Icons.Filled.AddCircle, contentDescription = null,
                     tint = if (newTask.isNotBlank()) Palette.clayD else Palette.edge)
            }
        }
    }

    // The button and title text read `s.done` before the toggle, so they describe the change about
    // to happen.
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
