/*
 * Builds a screen that lists downloadable content packs, lets the user download, update or delete
 * each one, and lets them change the address the pack list is fetched from. ContentLibraryScreen
 * takes the shared content library, preferences and a coroutine scope from composition locals. It
 * fetches the list once when it is empty and passes each listed pack to PackRow. PackRow chooses
 * one action per pack from the library's installed and update checks and runs it in a coroutine.
 * It then reloads the store after an install that returns true and after every removal.
 */
package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Shows the description, any error from the library, one row per available pack, and a card for
 * viewing or editing the list address. The list is fetched from the address in indexURL, which
 * starts as the saved preference or the library default.
 */
@Composable
fun ContentLibraryScreen() {
    val content = LocalContentLib.current
    val prefs = LocalPrefs.current
    val scope = rememberCoroutineScope()

    // The preference is read only once, when the state is first remembered. Typing in the field
    // below changes only this local state until the user confirms, so an abandoned edit is never
    // saved.
    var indexURL by remember {
        mutableStateOf(
            prefs.getString("packIndexURL", null)
                ?: Content.DEFAULT_INDEX
        )
    }
    var editingURL by remember { mutableStateOf(false) }

    // Fetch the pack index on first show if nothing is listed yet.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs when the screen enters composition, not on recomposition. The
        // emptiness check stops a screen that already has a list from fetching it again.
        if (content.available.isEmpty()) content.refresh(indexURL)
    }

    Column(
        Modifier
            .fillMaxSize()
    ) {

        Bar(tr("内容库"))
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            Text(
                tr("「查到」本身只是研读工具。内容从下面的清单下载，装好之后离线可用，") +
                        tr("也可以随时删掉或换成别人给的地址。"),
                color = Palette.ink2,
                fontSize = 13.sp,
                fontFamily = Song,
                lineHeight = 20.sp
            )

            // Shown only while the library reports an error. It sits above the list, so it can
            // appear together with the empty-list message below.
            content.error?.let {
                Text(
                    it,
                    color = Palette.clayD,
                    fontSize = 13.sp,
                    fontFamily = Song
                )
            }

            content.available.forEach { info ->
                PackRow(info)
            }

            // Shown only while no pack is available, whether the fetch is still running or
            // produced nothing.
            if (content.available.isEmpty()) {
                Text(
                    tr("清单还没取到"),
                    color = Palette.ink2,
                    fontSize = 14.sp,
                    fontFamily = Song
                )
            }

            Column(
                Modifier.card(12),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {

                Row(verticalAlignment = Alignment.CenterVertically) {

                    Text(
                        tr("清单地址"),
                        color = Palette.ink2,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Song
                    )

                    // The weighted spacer takes the free width, which pushes the edit toggle to
                    // the far end of the row.
                    Spacer(Modifier.weight(1f))

                    // The same control opens and closes the editor, and its label follows
                    // editingURL.
                    Text(
                        tr(if (editingURL) "收起" else "修改"),
                        fontSize = 13.sp,
                        color = Palette.amberD,
                        fontFamily = Song,
                        modifier = Modifier.clickable { editingURL = !editingURL }
                    )
                }

                if (editingURL) {

                    // Edits only the local indexURL. Nothing is saved or fetched until one of the
                    // two buttons below is pressed.
                    OutlinedTextField(
                        value = indexURL,
                        onValueChange = { indexURL = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        textStyle = TextStyle(fontSize = 13.sp)
                    )

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {

                        Text(
                            tr("用这个地址"),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Palette.onClay,
                            fontFamily = Song,
                            modifier = Modifier
                                .background(Palette.clay, RoundedCornerShape(50))
                                .clickable {
                                    // The address is saved before the fetch starts, so a later
                                    // visit uses it even if this fetch fails. The fetch runs in
                                    // the screen's scope and is cancelled if the screen leaves
                                    // composition. The editor closes at once, without waiting for
                                    // the result.
                                    prefs.edit().putString("packIndexURL", indexURL).apply()
                                    scope.launch { content.refresh(indexURL) }
                                    editingURL = false
                                }
                                .padding(horizontal = 14.dp, vertical = 8.dp)
                        )

                        Text(
                            tr("恢复默认"),
                            fontSize = 14.sp,
                            color = Palette.ink2,
                            fontFamily = Song,
                            modifier = Modifier
                                .clickable {
                                    // Because indexURL is set first, the refresh two steps later
                                    // fetches from the default address. Removing the preference
                                    // makes the next visit fall back to the default too. Unlike
                                    // saving, this leaves the editor open.
                                    indexURL = Content.DEFAULT_INDEX
                                    prefs.edit().remove("packIndexURL").apply()
                                    scope.launch { content.refresh(indexURL) }
                                }
                                .padding(vertical = 8.dp)
                        )
                    }

                } else {

                    // With the editor closed, this shows the current local address, including any
                    // unsaved text that was typed before the editor was closed.
                    Text(
                        indexURL,
                        color = Palette.ink2,
                        fontSize = 12.sp,
                        fontFamily = Song
                    )
                }
            }
        }
    }
}

/**
 * Shows one pack's name, an update badge, its detail, its file count and size, and then a spinner
 * or a single action button.
 */
@Composable
private fun PackRow(info: PackInfo) {
    val content = LocalContentLib.current
    val store = LocalStore.current
    val scope = rememberCoroutineScope()

    // Both checks are made again on each recomposition of this row, and they decide the badge and
    // the button below.
    val installed = content.isInstalled(info)
    val updateAvailable = content.needsUpdate(info)

    Row(
        Modifier.card(12),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {

        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {

                Text(
                    info.name,
                    color = Palette.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = Ming
                )

                if (updateAvailable) {

                    Text(
                        tr("有更新"),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Palette.onClay,
                        fontFamily = Song,
                        modifier = Modifier
                            .background(Palette.amberD, RoundedCornerShape(50))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
            }

            Text(
                info.detail,
                color = Palette.ink2,
                fontSize = 13.sp,
                fontFamily = Song
            )

            // The size is the byte count divided twice by 1024. With a whole-number byte count the
            // result is truncated, so 3,145,727 bytes shows as 2.
            Text(
                tr("{0} 个文件 · {1} MB", info.files, info.bytes / 1024 / 1024),
                color = Palette.ink2,
                fontSize = 12.sp,
                fontFamily = Song
            )
        }

        // Only the pack whose id matches the library's busy id shows the spinner. Every other row
        // keeps its button.
        if (content.busy == info.id) {

            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                strokeWidth = 2.dp,
                color = Palette.clayD
            )

        } else {

            when {

                // An available update takes priority over the installed case. An installed pack
                // that needs an update therefore shows the update button and cannot be deleted
                // from here until it is updated.
                updateAvailable ->

                    Pill(tr("更新"), Palette.onClay, Palette.clay) {
                        scope.launch {
                            // The store is reloaded only when install returns true, so a failed
                            // install leaves the loaded content as it was.
                            if (content.install(info)) store.reload()
                        }
                    }

                installed ->

                    Pill(tr("删掉"), Palette.ink2, Palette.edge.copy(alpha = 0.3f)) {
                        scope.launch {
                            // Removal and reload run one after the other in the same coroutine, so
                            // the reload happens after remove returns. This runs whatever remove
                            // reports.
                            content.remove(info)
                            store.reload()
                        }
                    }

                else ->

                    Pill(tr("下载"), Palette.onClay, Palette.clay) {
                        scope.launch {
                            if (content.install(info)) store.reload()
                        }
                    }
            }
        }
    }
}

/**
 * Draws a clickable rounded label. The modifier order puts the background and click area outside
 * the padding, so the whole padded area is coloured and can be tapped.
 */
@Composable
private fun Pill(
    text: String,
    color: Color,
    bg: Color,
    onClick: () -> Unit
) {
    Text(
        text,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        color = color,
        fontFamily = Song,
        modifier = Modifier
            .background(bg, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    )
}
