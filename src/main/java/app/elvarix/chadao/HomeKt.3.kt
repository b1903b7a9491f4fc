package app.elvarix.chadao

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Row that shares the app text through the system chooser; the trailing label copies it
// to the clipboard and shows a confirmation for two seconds.
@Composable
private fun ShareAppRow() {
    val context = LocalContext.current
    var copied by remember { mutableStateOf(false) }
    // Keyed on copied, so setting it true starts the two-second reset. A second tap while the
    // label is already confirmed keeps the same key and does not restart the timer.
    LaunchedEffect(copied) { if (copied) { delay(2000); copied = false } }
    Row(Modifier.card(12)
        .clickable {
            // Failures from startActivity, such as no activity to handle the chooser, are
            // swallowed so a tap never crashes.
            runCatching {
                context.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"; putExtra(Intent.EXTRA_TEXT, ShareApp.text)
                        },
                        tr("发给别人"),
                    ),
                )
            }
        },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // No content description because the text beside it already labels the row.
        Icon(Icons.Filled.Share, null, Modifier.size(20.dp), tint = Palette.clayD)
        Text(tr("发给别人"), color = Palette.ink, fontSize = 16.sp, fontFamily = song)
        Spacer(Modifier.weight(1f))
        Text(tr(if (copied) "已复制" else "复制链接"),
            modifier = Modifier.clickable {
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText(tr("查到"), ShareApp.text))
                copied = true
            }.padding(horizontal = 4.dp, vertical = 4.dp),
            color = if (copied) Palette.leafD else Palette.amberD, fontSize = 13.sp, fontFamily = song)
    }
}
