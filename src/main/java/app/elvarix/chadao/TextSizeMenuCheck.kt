/*
 * The returned lambda reads size.intValue when composed, so updating that state recomposes it.
 */
package app.elvarix.chadao

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

// Check mark shown next to the currently selected text size.
internal fun textSizeMenuCheck(
    size: MutableIntState,
    index: Int,
): @Composable () -> Unit = {
    if (size.intValue == index) {
        // Other indices draw nothing; the null description leaves the icon unannounced.
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            tint = Palette.clayD,
        )
    }
}
