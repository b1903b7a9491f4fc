/*
 * Shows an update prompt whose state comes entirely from the Updater supplied through
 * LocalUpdater. The dialog appears while updater.found holds a release, and it reads the updater's
 * progress and message to show download state. Button clicks and dismissal are passed back to the
 * updater through startDownload, skip and dismiss, so the updater owns all state and this
 * composable only renders it.
 */
package app.elvarix.chadao

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * This has no default value, so reading it without an enclosing provider fails with error("no
 * updater"). UpdateDialog must therefore sit under a CompositionLocalProvider that supplies an
 * Updater.
 */
val LocalUpdater: ProvidableCompositionLocal<Updater> = staticCompositionLocalOf { error("no updater") }

@Composable
fun UpdateDialog() {
    val updater = LocalUpdater.current
    val release = updater.found
    // progress >= 0 means a download is running
    val downloading = updater.progress >= 0
    // A null release means there is nothing to offer, so no dialog is composed. Past this check,
    // release is smart-cast to non-null for the title, notes and download call.
    if (release != null) {
        AlertDialog(
            // The dialog cannot be dismissed while downloading.
            onDismissRequest = { if (!downloading) updater.dismiss() },
            confirmButton = {
                TextButton(onClick = { updater.startDownload(release) }, enabled = !downloading) {
                    // During a download the confirm button stays visible but disabled, and its
                    // label switches to the downloading text.
                    Text(
                        tr(if (downloading) "下载中…" else "立即更新"),
                        color = Palette.clayD,
                        fontFamily = Song,
                    )
                }
            },
            dismissButton = {
                if (!downloading) {
                    // Skip is offered only when no download is running, which matches the guard in
                    // onDismissRequest.
                    TextButton(onClick = { updater.skip() }) {
                        Text(tr("跳过"), color = Palette.ink2, fontFamily = Song)
                    }
                }
            },
            title = {
                Text(
                    tr("有新版本 {0}", release.version),
                    color = Palette.ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = Ming,
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Blank notes are left out, so an empty Text does not add an extra 10.dp gap
                    // to the column.
                    if (release.notes.isNotBlank()) {
                        Text(release.notes, color = Palette.ink2, fontSize = 14.sp, fontFamily = Song)
                    }
                    if (downloading) {
                        // progress is treated as a percentage: a value of 45 fills the bar to
                        // 0.45, and the text below shows it as 45%.
                        LinearProgressIndicator(
                            progress = { updater.progress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                            color = Palette.clayD,
                        )
                        Text(
                            tr("正在下载 {0}%", updater.progress),
                            color = Palette.ink2,
                            fontSize = 13.sp,
                            fontFamily = Song,
                        )
                    }
                    // Any updater message is shown in the accent colour, whether or not a download
                    // is running.
                    updater.message?.let {
                        Text(it, color = Palette.clayD, fontSize = 13.sp, fontFamily = Song)
                    }
                }
            },
            containerColor = Palette.card,
        )
    }
}
