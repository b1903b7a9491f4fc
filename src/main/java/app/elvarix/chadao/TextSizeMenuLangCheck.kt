/*
 * The returned lambda compares Lang.code with code when composed; only an exact, case-sensitive
 * match draws the mark.
 */
package app.elvarix.chadao

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Check mark shown next to the currently active language.
internal fun textSizeMenuLangCheck(
    code: String,
): @Composable () -> Unit = {
    if (Lang.code == code) {
        // Matches the size menu's check: same icon and tint, no description.
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            tint = Palette.clayD,
        )
    }
}
