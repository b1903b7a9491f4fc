package app.elvarix.chadao

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Triple

/* ═══════════════════════════════════════════════════════════════════════════
 *  规则卡
 * ═══════════════════════════════════════════════════════════════════════════ */
@Composable
private fun FieldRules() {
    // Each Triple is figure, name, description, in that order. The first figure is shown as
    // written, while every other string goes through tr.
    val rules = listOf(
        Triple("30%", tr("我说话的上限"), tr("会后自查第一条：超过 30% 就是我在讲课，不是在带组。")),
        Triple(tr("7 秒"), tr("问完之后的沉默"), tr("问完数七秒再开口。最好的答案通常在第五秒之后。")),
        Triple(tr("30 秒"), tr("一次回应的上限"), tr("超过 30 秒的分享，温和地接一句「这一点我们待会儿接着说」。")),
        Triple(tr("0 人"), tr("允许全程不说话的人数"), tr("每个人都要开口，哪怕只是读一节经文。")),
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        rules.forEach { (num, name, desc) ->
            Row(Modifier.card(12), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Text(
                    text = num,
                    color = Palette.clayD,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.width(56.dp)
                )
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        text = name,
                        color = Palette.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = song
                    )
                    Text(
                        text = desc,
                        color = Palette.ink2,
                        fontSize = 15.sp,
                        fontFamily = song,
                        lineHeight = 22.sp
                    )
                }
            }
        }
    }
}
