/*
 * Holds scripture lines with their references and small composables that show them in the Song
 * font and Palette colors. Every text goes through tr() when it is read. ToolNote builds the
 * notice block. Its compact flag picks between a fuller form, with a quoted verse and an external
 * link, and a short form whose links push screens onto LocalNav. OpenLink draws every clickable
 * link in ToolNote.
 */
package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Scripture lines with their references, each passed through tr().
object Verse {
    /**
     * These are getters, not stored values, so each read calls tr() again and does not keep the
     * text from when the object was first used.
     */
    val THEME get() = tr("于是从摩西和众先知起，凡经上所指着自己的话都给他们讲解明白了。")
    val THEME_REF get() = tr("路加福音 24:27")

    val SPARK get() = tr("在路上……给我们讲解圣经的时候，我们的心岂不是火热的吗？")
    val SPARK_REF get() = tr("路加福音 24:32")

    val PRAY get() = tr("求你开我的眼睛，使我看出你律法中的奇妙。")
    val PRAY_REF get() = tr("诗篇 119:18")

    val COME get() = tr("你们查考圣经……给我作见证的就是这经。然而，你们不肯到我这里来得生命。")
    val COME_REF get() = tr("约翰福音 5:39-40")
}

/** 工具说明：工具只做参考。 */
@Composable
fun ToolNote(compact: Boolean = false) {
    // Composition locals can only be read during composition, so nav is read here and captured by
    // the click lambdas further down, which run later.
    val nav = LocalNav.current
    Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // 顶部分隔线
        Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.edge))
        Text(tr("工具只做参考"), color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song)
        Text(tr("智能工具能帮我们更方便地查找资料、提供线索，却不能叫人认识神。"),
            color = Palette.ink2, fontSize = 15.sp, fontFamily = Song, lineHeight = 23.sp)

        // The color is read into a local so the draw lambda uses the value taken during
        // composition.
        val amber = Palette.amber
        // drawBehind comes before padding, so its size is the whole column and the 2dp bar runs
        // down the left edge at full height. The 12dp start padding keeps the text clear of it.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier
            .drawBehind { drawRect(amber, size = Size(2.dp.toPx(), size.height)) }
            .padding(start = 12.dp)) {
            Text(tr("真正的生命"), color = Palette.amberD, fontSize = 13.sp, fontFamily = Song)
            // Each pair is a heading and its reference, destructured into one row.
            listOf(tr("来自上帝") to tr("约翰福音 3:16"),
                   tr("来自基督耶稣的救赎") to tr("以弗所书 1:7"),
                   tr("来自圣灵的感动") to tr("约翰福音 16:13")).forEach { (head, ref) ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Both texts use alignByBaseline, so the 16sp heading and the 12sp reference
                    // share a baseline instead of lining up by their tops.
                    Text(head, color = Palette.ink, fontSize = 16.sp, fontFamily = Song, modifier = Modifier.alignByBaseline())
                    Text(ref, color = Palette.ink2, fontSize = 12.sp, fontFamily = Song, modifier = Modifier.alignByBaseline())
                }
            }
        }

        if (!compact) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The verse is placed into the {0} slot of a translated bracket template.
                Text(tr("「{0}」", Verse.COME), color = Palette.ink2, fontSize = 15.sp, fontFamily = Song, lineHeight = 22.sp)
                Text(Verse.COME_REF, color = Palette.amberD, fontSize = 12.sp, fontFamily = Song)
            }
        }

        // The reference is translated on its own and put into {0} of the sentence.
        Text(tr("圣经才是最终的权威。这里的资料由编者借助智能工具整理，只能帮你查找，不能代替圣经；请亲自查考（{0}），求圣灵光照。", tr("使徒行传 17:11")),
            color = Palette.ink2, fontSize = 13.sp, fontFamily = Song, lineHeight = 21.sp)
        if (!compact) {
            // The handler is read during composition, and only the click lambda calls openUri.
            val uri = LocalUriHandler.current
            OpenLink(tr("看我们公开的理念与方法")) { uri.openUri("https://docs.example/method/") }
        }

        // This branch and the two !compact blocks never show together: compact mode swaps the
        // external link for in-app navigation.
        if (compact) {
            // 公开理念/方法的入口——理念在 00 设计原则页，方法在方法页
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(tr("我们的理念、方法都公开"), color = Palette.ink2, fontSize = 13.sp, fontFamily = Song)
                // Pushes the design-principles page, with id "00" and its translated title.
                OpenLink(tr("理念")) { nav.push(Screen.MethodDocPage("00", tr("00 · 设计原则：两把尺子"))) }
                OpenLink(tr("方法")) { nav.push(Screen.Method) }
            }
        }
    }
}

/**
 * Shows amber link text with a small chevron. The clickable modifier covers the whole row, so the
 * icon is part of the tap area.
 */
@Composable
private fun OpenLink(text: String, onClick: () -> Unit) {
    Row(modifier = Modifier.clickable(onClick = onClick), horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = Palette.amberD, fontSize = 13.sp, fontFamily = Song)
        // A null content description leaves the icon out of accessibility, so only the text is
        // read.
        Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.size(12.dp), tint = Palette.amberD)
    }
}

/** 主题经文 */
@Composable
fun ThemeVerse() {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(Verse.THEME, color = Palette.ink2, fontSize = 15.sp, fontFamily = Song, lineHeight = 22.sp)
        Text(Verse.THEME_REF, color = Palette.amberD, fontSize = 13.sp, fontFamily = Song)
    }
}

/** 灵感 */
@Composable
fun SparkLine() {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(tr("「{0}」", Verse.SPARK), color = Palette.ink2, fontSize = 13.sp, fontFamily = Song, lineHeight = 19.sp)
        Text(Verse.SPARK_REF, color = Palette.ink2, fontSize = 12.sp, fontFamily = Song)
    }
}

/** 尾注 */
@Composable
fun PrayLine() {
    // 诗句与出处放同一行。
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically) {
        // The verse is centered and sits 6dp from its reference.
        Text(Verse.PRAY, color = Palette.ink2, fontSize = 12.sp, fontFamily = Song, textAlign = TextAlign.Center)
        Spacer(Modifier.width(6.dp))
        // The reference uses the edge color at 11sp, one step smaller than the 12sp verse.
        Text(Verse.PRAY_REF, color = Palette.edge, fontSize = 11.sp, fontFamily = Song)
    }
}
