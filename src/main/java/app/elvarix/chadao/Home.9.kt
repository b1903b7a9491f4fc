package app.elvarix.chadao

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Compact clickable card: small amber caption above a value of up to two lines.
@Composable private fun MiniRow(label: String, value: String, onClick: () -> Unit) {
    // clickable is chained after card, so the click target and ripple cover whatever card has
    // already applied to the layout.
    Column(Modifier.card(12).clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(label, fontFamily = Song, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, color = Palette.AmberD)
        // Text defaults to clipped overflow, so a value longer than two lines is cut off without
        // an ellipsis.
        Text(value, fontFamily = Song, fontSize = 15.sp, lineHeight = 22.sp, maxLines = 2, color = Palette.Ink)
    }
}

// Installed versionName, or "" when it is missing or the lookup fails.
fun appVersionName(ctx: Context): String =
    runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" }.getOrDefault("")
