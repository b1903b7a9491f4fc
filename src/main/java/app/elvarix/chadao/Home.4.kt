package app.elvarix.chadao

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card with the three criteria; tapping the toggle row shows the follow-up questions and the reasons behind each criterion.
@Composable
fun CriteriaCard() {
    val nav = LocalNav.current
    // Held with remember rather than rememberSaveable, so the card returns to collapsed when the
    // screen is recreated.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier = Modifier.card(), verticalArrangement = Arrangement.spacedBy(9.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(tr("三条判准"), color = Palette.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = song)
            Text(tr("两条判内容，一条判去向"), color = Palette.ink2, fontSize = 13.sp, fontFamily = song)
        }
        // The third argument is always a phrase taken word for word from the second, so editing a
        // rule's sentence means checking that phrase still appears in it.
        Rule("1", tr("如果本次讲的，一个无神论者也能完全同意，那可能是道德，不是福音。"), tr("可能"), tr("加 5:11"), tr("十字架讨厌的地方就没有了"))
        Rule("2", tr("如果本次讲的，在经文里指不出来，那可能是你加的，不是圣经说的。"), tr("可能"), tr("林前 4:6"), tr("不可过于圣经所记"))
        Rule("3", tr("如果查完之后，人只是多知道了一些知识，没有被带到祂面前，那可能是查考知识，不是来得生命。"), tr("多知道了一些知识"), tr("约 5:39-40"), tr("你们查考圣经……然而你们不肯到我这里来得生命"))
        // The follow-up questions keep rule order 1 to 3 and are composed only while expanded.
        if (expanded) Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Caught(tr("被第 1 条抓住"), tr("那我们的力量从哪里来？"))
            Caught(tr("被第 2 条抓住"), tr("你从哪一节看出来的？"))
            Caught(tr("被第 3 条抓住"), tr("本次我们看见祂什么？这段现在在对你说什么？"))
            Text(tr("能过第 2 条的话，通常都指得出具体某一节。指不出节的，多半就是加进去的。"), color = Palette.ink2, fontSize = 13.sp, fontFamily = song, lineHeight = 21.sp)
            // Each sentence goes through tr separately and the results are joined, so every piece
            // is a lookup key of its own.
            Text(tr("第 3 条不靠再讲一段：问完就停，留几分钟安静，让各人自己说圣灵光照了什么。")+tr("替圣灵总结，就是把第三条又变回第一条。"), color = Palette.ink2, fontSize = 13.sp, fontFamily = song, lineHeight = 21.sp)
            HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp), color = Palette.edge)
            Text(tr("凭什么这么说"), color = Palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = song)
            // Long passages are split into several tr calls; rewording one piece changes only that
            // key.
            Basis(tr("第 1 条"), tr("加 5:11 · 林前 1:23 · 林前 2:14"), tr("这一条是推出来的，不是经文原话。前提是十字架本身带着冒犯：保罗说「十字架讨厌的地方就没有了」，")+tr("意思是冒犯没了，说明内容被换掉了。反过来，罗 2:14-15 说律法的功用刻在人心里——")+tr("所以无神论者认同「要诚实、要饶恕」是正常的。第 1 条不是说凡他同意的都错，")+tr("而是说本次的落点如果整个不需要神也成立，那讲的是道德。"))
            Basis(tr("第 2 条"), tr("林前 4:6 · 箴 30:6 · 可 7:7-8 · 徒 17:11"), tr("几乎是经文原话。「不可过于圣经所记」「他的言语，你不可加添」；")+tr("耶稣责备的是「将人的吩咐当作道理教导人」。徒 17:11 的庇哩亚人「天天考查圣经，要晓得这道是与不是」")+tr("——第 2 条要求的动作，圣经里本来就有人在做。"))
            Basis(tr("第 3 条"), tr("约 5:39-40 · 路 24:27, 32 · 林前 8:1 · 雅 1:22"), tr("约 5:39-40 是耶稣直接描述的状态：查考了，却没来得生命。路 24:27 是它的正面版本——")+tr("祂亲自把整本圣经讲成指向他自己，24:32 的「心火热」就是查到了的样子。"))
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Only this row toggles the card, so taps elsewhere on the card do nothing.
            Row(modifier = Modifier.clickable { expanded = !expanded }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // tr wraps the whole conditional, so whichever label is chosen is translated.
                Text(tr(if (expanded) "收起" else "被抓住了怎么问"), color = Palette.amberD, fontSize = 15.sp, fontFamily = song)
                Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null, modifier = Modifier.size(14.dp), tint = Palette.amberD)
            }
            // The page id "09" matches the prefix of its title; change both together.
            Row(modifier = Modifier.clickable { nav.push(Screen.MethodDocPage("09", tr("09 · 换个问法：同一个点，另一条路"))) }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(tr("读全文"), color = Palette.ink2, fontSize = 15.sp, fontFamily = song)
                Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(12.dp), tint = Palette.ink2)
            }
        }
    }
}
