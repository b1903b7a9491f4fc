package app.elvarix.chadao

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun Block(
    title: String,
    count: Int,
    onSeeAll: () -> Unit,
    content: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = Palette.ink2, fontSize = 13.sp, fontFamily = song, fontWeight = FontWeight.SemiBold)
            // The weighted spacer takes the leftover width and pushes the link to the right edge.
            Spacer(Modifier.weight(1f))
            // The link appears only for a positive count.
            if (count > 0) {
                Text(
                    tr("全部 {0}", count), color = Palette.amberD, fontSize = 13.sp, fontFamily = song,
                    modifier = Modifier.clickable(onClick = onSeeAll)
                )
            }
        }
        // Content is composed only for a nonzero count; zero shows a placeholder instead. A
        // negative count gets no link and no placeholder, yet still renders content.
        if (count == 0) {
            Text(tr("还没有"), color = Palette.ink2, fontSize = 14.sp, fontFamily = song)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
        }
    }
}

/**
 * The RowScope receiver allows weight(1f), so the Stats in a row split its width equally.
 */
@Composable
private fun RowScope.Stat(label: String, value: Int) {
    Column(
        modifier = Modifier
            .weight(1f)
            .card(radius = 10),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("$value", color = Palette.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = ming)
        Text(label, color = Palette.ink2, fontSize = 12.sp, fontFamily = song)
    }
}
