package app.elvarix.chadao

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair

/**
 * Draws a header with the title on the leading edge and an optional action label on the trailing
 * edge, followed by content with 12dp between items. With a null pair, no action label is shown.
 */
@Composable
private fun Section(
    title: String,
    pair: Pair<String, () -> Unit>? = null,
    content: @Composable () -> Unit
) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    Text(
                        title,
                        color = Palette.ink2,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = song
                    )
                    Spacer(Modifier.weight(1f))
                    if (pair != null) {
                        // Only this label takes taps, not the whole header row; pair.first is the
                        // label text and pair.second runs on tap.
                        Text(
                            pair.first, color = Palette.amberD, fontSize = 14.sp, fontFamily = song,
                            modifier = Modifier.clickable(onClick = pair.second)
                        )
                    }
                }
            )
            content()
        })
}

@Composable
private fun ResourceRow(icon: ImageVector, title: String, value: String, onClick: () -> Unit) {
    // The whole row is tappable. Both icons pass a null content description, so only the two texts
    // are announced to accessibility services.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.card(12).clickable(onClick = onClick), content = {
            Icon(icon, null, Modifier.size(18.dp), tint = Palette.clayD)
            Text(title, color = Palette.ink, fontSize = 16.sp, fontFamily = song)
            Spacer(modifier = Modifier.weight(1f))
            Text(value, color = Palette.ink2, fontSize = 13.sp, fontFamily = song)
            Icon(Icons.Default.ChevronRight, null, Modifier.size(16.dp), tint = Palette.edge)
        })
}
