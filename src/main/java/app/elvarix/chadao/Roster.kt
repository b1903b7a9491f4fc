package app.elvarix.chadao

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Top-level vals are created once, so every caller reuses the same lambda instance instead of
 * allocating a new one on each recomposition.
 */
internal val rosterEmptyBox: @Composable() (() -> Unit) = { Box(Modifier.fillMaxSize()) }
internal val unpinLabel: @Composable() (RowScope.() -> Unit) = { Text(tr("转非固定"), fontSize = 12.sp, color = Palette.ink2) }
internal val pinLabel: @Composable() (RowScope.() -> Unit) = { Text(tr("转固定"), fontSize = 12.sp, color = Palette.clayD) }
/**
 * A null content description marks the icon as decorative to accessibility services.
 */
internal val removeIcon: @Composable() (() -> Unit) = { Icon(Icons.Filled.Remove, null, Modifier.size(16.dp), Palette.ink2) }
internal val addIcon: @Composable() (() -> Unit) = { Icon(Icons.Filled.Add, null, Modifier.size(16.dp), Palette.ink2) }

/**
 * A plan's roster: the leader rotation in turn order, the fixed members (the circle puts one in or
 * out of the rotation), the occasional guests, and adding people by name or from the people list.
 */
@Composable
fun RosterScreen(planId: String) {
    val user = LocalUser.current; val nav = LocalNav.current
    val plan = user.plans[planId] ?: return
    Column(Modifier.fillMaxSize()) {
        Bar(tr("这个组的名单"))
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val order = plan.rotationOrder
            RosterHead(tr("带领轮值（顺序就是轮流顺序）"))
            if (plan.leaders.isEmpty()) RosterNote(tr("还没挑带领。下面「固定成员」里点右边的圆圈，就把人加进轮值。"))
            plan.leaders.forEachIndexed { i, m ->
                Row(Modifier.card(pad = 8), verticalAlignment = Alignment.CenterVertically) {
                    Text("${i + 1}. ${m.name}", Modifier.weight(1f), color = Palette.ink, fontSize = 15.sp, fontFamily = Song)
                    // Moves the member one turn earlier; the first has no earlier turn.
                    if (i == 0) Box(Modifier.size(40.dp), content = { rosterEmptyBox() })
                    else IconButton(onClick = { user.saveLeaders(planId, order.toMutableList().apply { add(i - 1, removeAt(i)) }) }) {
                        Icon(Icons.Filled.ArrowUpward, null, Modifier.size(16.dp), Palette.ink2)
                    }
                }
            }
            RosterHead(tr("固定成员（点名字进人物页；右边圆圈 = 进不进带领轮值）"))
            plan.roster.forEach { m ->
                RosterRow(m, planId, { TextButton(onClick = { user.moveMember(planId, m.id, false) }, content = unpinLabel) },
                    { user.saveRoster(planId, plan.roster - m, order - m.id) }) {
                    val on = m.id in order
                    IconButton(onClick = { user.saveLeaders(planId, if (on) order - m.id else order + m.id) }) {
                        Icon(if (on) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked, tr("在带领轮值里"),
                            tint = if (on) Palette.clayD else Palette.edge)
                    }
                }
            }
            AddNameRow(tr("加固定成员")) { m -> user.saveRoster(planId, plan.roster + m, plan.rotation ?: emptyList()); user.rememberPeople(listOf(m)) }
            RosterHead(tr("非固定组员"))
            RosterNote(tr("偶尔来的、新来的，加在这儿 —— 不进轮值，但一样能派任务、一样记生日。"))
            plan.guestList.forEach { m ->
                RosterRow(m, planId, { TextButton(onClick = { user.moveMember(planId, m.id, true) }, content = pinLabel) },
                    { user.saveGuests(planId, plan.guestList - m) }) {}
            }
            AddNameRow(tr("加一个非固定组员")) { m -> user.saveGuests(planId, plan.guestList + m); user.rememberPeople(listOf(m)) }
            // People from the group's list who are not on this plan yet join as guests.
            val others = user.people.filter { p -> plan.everyone.none { it.id == p.id || it.name == p.name } }
            if (others.isNotEmpty()) {
                RosterHead(tr("从总名单添加"))
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    others.forEach { p -> Chip(p.name, Palette.clayD, Palette.clayBg) { user.saveGuests(planId, plan.guestList + p) } }
                }
            }
            TextButton(onClick = { nav.push(Screen.People) }) { Text(tr("管理总名单"), color = Palette.amberD, fontFamily = Song) }
        }
    }
}

@Composable
private fun RosterHead(text: String) =
    Text(text, color = Palette.ink2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song)

@Composable
private fun RosterNote(text: String) = Text(text, color = Palette.ink2, fontSize = 13.sp, fontFamily = Song)

/** One person on the roster: the name opens the person page, then the move button, extras and remove. */
@Composable
private fun RosterRow(m: Member, planId: String, move: @Composable () -> Unit, remove: () -> Unit, extra: @Composable () -> Unit) {
    val nav = LocalNav.current
    Row(Modifier.card(pad = 8), verticalAlignment = Alignment.CenterVertically) {
        Text(m.name, Modifier.weight(1f).clickable { nav.push(Screen.Person(planId, m.id)) },
            color = Palette.ink, fontSize = 15.sp, fontFamily = Song)
        move()
        extra()
        IconButton(onClick = remove, content = removeIcon)
    }
}

/** A name field with an add button; the button or the keyboard's return turns a non-blank name into a new member. */
@Composable
internal fun AddNameRow(label: String, onAdd: (Member) -> Unit) {
    var name by remember { mutableStateOf("") }
    val add = { if (name.isNotBlank()) onAdd(Member.new(name.trim())); name = "" }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            name, { name = it }, Modifier.weight(1f), singleLine = true, label = { Text(label, fontFamily = Song) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { add() }),
        )
        IconButton(onClick = add, content = addIcon)
    }
}
