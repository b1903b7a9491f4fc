/*
 * Edits the group's name list and one person's details. PeopleScreen lists user.people, adds a
 * name through AddNameRow and removes entries by id; tapping a row opens PersonScreen with no plan
 * id. PersonScreen looks the person up in the given plan first and then in the name list. It edits
 * a local copy through text, number and switch fields. It writes that copy back only when 保存 is
 * tapped, then pops the screen.
 */
package app.elvarix.chadao

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The group's name list: add a name, remove one, open a person. */
@Composable
fun PeopleScreen() {
    val user = LocalUser.current; val nav = LocalNav.current
    Column(Modifier.fillMaxSize()) {
        Bar(tr("小组名单"))
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only the name is passed on to user.addPerson.
            AddNameRow(tr("名字（输入后回车）")) { user.addPerson(it.name) }
            // The hint shows only while the list is empty; the add row stays above it.
            if (user.people.isEmpty()) Text(tr("还没有人。写进来之后，每份排期都能从这儿挑人。"), color = Palette.ink2, fontSize = 14.sp, fontFamily = Song)
            user.people.forEach { m ->
                Row(Modifier.card(pad = 8).clickable { nav.push(Screen.Person(null, m.id)) }, verticalAlignment = Alignment.CenterVertically) {
                    Text(m.name, Modifier.weight(1f), color = Palette.ink, fontSize = 15.sp, fontFamily = Song)
                    // The birthday shows only when month and day are both set. The inner tr
                    // formats month and day, and the outer tr puts that into the birthday label.
                    // Year and the lunar flag are not shown in the list.
                    if (m.birthMonth != null && m.birthDay != null)
                        Text(tr("生日 {0}", tr("{0} 月 {1} 日", m.birthMonth, m.birthDay)), color = Palette.ink2, fontSize = 13.sp, fontFamily = Song)
                    // Removes the person by id at once, with no confirmation step.
                    IconButton(onClick = { user.removePerson(m.id) }, content = removeIcon)
                }
            }
        }
    }
}

/** One person's note, contacts and birthday, saved to the plan's member (and the name list) or the name list. */
@Composable
fun PersonScreen(planId: String?, memberId: String) {
    val user = LocalUser.current; val nav = LocalNav.current
    // Null when planId is null, when the plan is missing, or when the plan has no member with this
    // id.
    val inPlan = planId?.let { user.plans[it]?.member(memberId) }
    // A plan's own member takes precedence over a name-list entry with the same id.
    val m = inPlan ?: user.people.firstOrNull { it.id == memberId }
    Column(Modifier.fillMaxSize()) {
        // When neither lookup finds the person, only a blank bar and a message are drawn. The
        // return leaves the Column content early, so no fields are composed.
        if (m == null) {
            Bar("")
            Text(tr("这个人已经不在名单里了"), Modifier.padding(16.dp), color = Palette.ink2, fontSize = 15.sp, fontFamily = Song)
            return
        }
        // The draft is keyed on memberId, so it survives recomposition and is seeded from m only
        // once. Store changes to m made while editing do not reach the draft.
        var d by remember(memberId) { mutableStateOf(m) }
        Bar(m.name) {
            // Saving goes to the plan only when a plan id was given and the member was found in
            // that plan; otherwise the draft updates the name list. Nothing is written before this
            // tap, and the screen pops right after it.
            TextButton(onClick = {
                if (planId != null && inPlan != null) user.updateMember(planId, d) else user.updatePerson(d)
                nav.pop()
            }) { Text(tr("保存"), color = Palette.clayD, fontFamily = Song) }
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each field replaces d with an edited copy, and the screen recomposes from that new
            // draft.
            PersonField(tr("备注（怎么认识的、要为他记得什么）"), d.note) { d = d.copy(note = it) }
            PersonField(tr("电话"), d.phone, KeyboardType.Phone) { d = d.copy(phone = it) }
            PersonField(tr("微信 / 邮箱"), d.contact) { d = d.copy(contact = it) }
            Text(tr("生日"), color = Palette.ink2, fontSize = 13.sp, fontFamily = Song)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The year field gets 1.4 times the width of the month and day fields.
                NumberField(tr("年"), d.birthYear, Modifier.weight(1.4f)) { d = d.copy(birthYear = it) }
                NumberField(tr("月"), d.birthMonth, Modifier.weight(1f)) { d = d.copy(birthMonth = it) }
                NumberField(tr("日"), d.birthDay, Modifier.weight(1f)) { d = d.copy(birthDay = it) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("农历"), color = Palette.ink, fontSize = 15.sp, fontFamily = Song)
                Spacer(Modifier.weight(1f))
                // A null birthLunar shows as off; the first toggle stores true or false.
                Switch(checked = d.birthLunar == true, onCheckedChange = { d = d.copy(birthLunar = it) })
            }
        }
    }
}

// A blank field is stored as null.
@Composable
private fun PersonField(label: String, value: String?, type: KeyboardType = KeyboardType.Text, onChange: (String?) -> Unit) =
    OutlinedTextField(value ?: "", { onChange(it.ifBlank { null }) }, Modifier.fillMaxWidth(), label = { Text(label, fontFamily = Song) },
        keyboardOptions = KeyboardOptions(keyboardType = type))

/**
 * Drops non-digits and keeps at most four digits before parsing. For example, "12a3" gives 123,
 * "20245" gives 2024, and an empty field gives null. Four digits cap the value at 9999, so
 * toIntOrNull never overflows.
 */
@Composable
private fun NumberField(label: String, value: Int?, modifier: Modifier, onChange: (Int?) -> Unit) =
    OutlinedTextField(value?.toString() ?: "", { onChange(it.filter(Char::isDigit).take(4).toIntOrNull()) }, modifier, singleLine = true,
        label = { Text(label, fontFamily = Song) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
