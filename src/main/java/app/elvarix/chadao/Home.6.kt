package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 「底座」卡：标题与副题同行，下接正文。
@Composable
private fun Basis(title: String, sub: String, body: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        // Top alignment keeps title and subtitle flush at their upper edge when one wraps to more
        // lines.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            Text(title, color = Palette.clayD, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = Palette.amberD, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = song)
        }
        Text(body, color = Palette.ink2, fontSize = 12.sp, fontFamily = song, lineHeight = 18.sp)
    }
}

// 加粗文中首次出现的关键词（无命中则原样）。
private fun emphasize(text: String, key: String): AnnotatedString = buildAnnotatedString {
    // An empty key matches at index 0, so the text comes out whole with an empty bold span. Only
    // the first match is bolded.
    val i = text.indexOf(key)
    if (i < 0) append(text) else {
        append(text.substring(0, i))
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(key) }
        // Resume after the match. For text "喝茶好" and key "茶", i is 1: "喝" stays plain, "茶" is
        // bold, and the rest starts at index 2 with "好".
        append(text.substring(i + key.length))
    }
}

// 短评条：左为评语，右为追问。
@Composable
private fun Caught(feedback: String, question: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.clayBg, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(feedback, color = Palette.clayD, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = song)
        // The question fills the {0} slot of the translated template.
        Text(
            tr("追问：{0}", question),
            color = Palette.ink,
            fontSize = 13.sp,
            fontFamily = song,
        )
    }
}
