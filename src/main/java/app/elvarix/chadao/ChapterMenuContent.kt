/*
 * Builds the chapter screen's overflow menu rows inside the caller's dropdown column, and all
 * state goes through the passed-in MutableState holders and objects. Most rows first set menu to
 * false so the dropdown closes, then change a flag, a setting or the nav stack. The row labels
 * read the current state when they are composed, so a row shows its new label the next time the
 * menu is opened.
 */
package app.elvarix.chadao

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Chapter screen's overflow menu content: share, field mode, favorite,
// Bible mode, end-of-chapter behaviour, notes, search, version rows
// and text size.

@Composable
fun ColumnScope.ChapterMenuContent(
    user: UserData,
    store: Store,
    mode: BibleMode,
    reader: Reader,
    nav: Nav,
    menu: androidx.compose.runtime.MutableState<Boolean>,
    sharing: androidx.compose.runtime.MutableState<Boolean>,
    fieldMode: androidx.compose.runtime.MutableState<Boolean>,
    book: androidx.compose.runtime.MutableState<BookInfo>,
    chapter: androidx.compose.runtime.MutableIntState,
) {
    // This row only sets two flags. Showing the share UI is left to whatever code observes
    // sharing.
    DropdownMenuItem(
        text = { Text("Share", color = Palette.ink) },
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.Share,
                contentDescription = null,
                tint = Palette.ink,
            )
        },
        onClick = {
            menu.value = false
            sharing.value = true
        },
    )
    // The toggle inverts the shared flag. The label reads the same flag, so it always names the
    // opposite of the current mode.
    DropdownMenuItem(
        text = {
            Text(
                if (fieldMode.value) "Exit Field Mode" else "Enter Field Mode",
                color = Palette.ink,
            )
        },
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.WbSunny,
                contentDescription = null,
                tint = Palette.ink,
            )
        },
        onClick = {
            fieldMode.value = !fieldMode.value
            menu.value = false
        },
    )
    HorizontalDivider()
    // This is read once for the current book id and chapter number. The label, icon and tint all
    // use this value, so they always agree with each other.
    val isFav = user.isChapterFavorite(book.value.id, chapter.intValue)
    // The toggle takes the book name as well as its id, together with the chapter number.
    DropdownMenuItem(
        text = { Text(if (isFav) "Unfavorite" else "Favorite", color = Palette.ink) },
        leadingIcon = {
            Icon(
                imageVector = if (isFav) Icons.Filled.Star else Icons.Filled.StarBorder,
                contentDescription = null,
                tint = if (isFav) Palette.amberD else Palette.ink2,
            )
        },
        onClick = {
            user.toggleChapterFavorite(book.value.id, book.value.name, chapter.intValue)
            menu.value = false
        },
    )
    // The next mode comes from the mode parameter, not from store.bibleMode, and wraps with
    // modulo. For example, with three entries, ordinal 2 gives 3 % 3 = 0, which returns to the
    // first entry. The result is written to store.
    DropdownMenuItem(
        text = { Text("Bible mode: ${mode.label}", color = Palette.ink) },
        leadingIcon = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.MenuBook,
                contentDescription = null,
                tint = Palette.ink,
            )
        },
        onClick = {
            val cycle = BibleMode.entries
            store.bibleMode = cycle[(mode.ordinal + 1) % cycle.size]
            menu.value = false
        },
    )
    // This uses the same wrap-around cycle as Bible mode, but it reads and writes reader.finish
    // directly.
    DropdownMenuItem(
        text = { Text("At end: ${reader.finish.label}", color = Palette.ink) },
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.Replay,
                contentDescription = null,
                tint = Palette.ink,
            )
        },
        onClick = {
            val cycle = ReadFinish.entries
            reader.finish = cycle[(reader.finish.ordinal + 1) % cycle.size]
            menu.value = false
        },
    )
    // The menu closes before Notes is pushed onto the nav stack.
    DropdownMenuItem(
        text = { Text("View my notes", color = Palette.ink) },
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.Notes,
                contentDescription = null,
                tint = Palette.ink,
            )
        },
        onClick = {
            menu.value = false
            nav.push(Screen.Notes)
        },
    )
    // The menu closes before Search is pushed, the same way as Notes.
    DropdownMenuItem(
        text = { Text("Search", color = Palette.ink) },
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null,
                tint = Palette.ink,
            )
        },
        onClick = {
            menu.value = false
            nav.push(Screen.Search)
        },
    )
    // The version rows come from a separate composable that takes no arguments.
    VersionPickerRows()
    HorizontalDivider()
    // This is the IntState from the LocalTextSize composition local. Writing to it changes the
    // value that every reader of that local sees.
    val sizeState = LocalTextSize.current
    // The label's position is the stored size value, so reordering textSizeLabels changes what
    // saved sizes mean. These rows never close the menu, so several sizes can be tried in a row.
    textSizeLabels.forEachIndexed { i, label ->
        DropdownMenuItem(
            text = { Text(label, color = Palette.ink) },
            leadingIcon = {
                Text(
                    "Aa",
                    color = if (sizeState.intValue == i) Palette.ink else Palette.ink2,
                    style = when (i) {
                        // Index 0 is small and 1 is medium. Every index of 2 or more gets the
                        // large style, so extra labels would all look the same.
                        0 -> MaterialTheme.typography.labelSmall
                        1 -> MaterialTheme.typography.labelMedium
                        else -> MaterialTheme.typography.labelLarge
                    },
                )
            },
            onClick = { sizeState.intValue = i },
        )
    }
}
