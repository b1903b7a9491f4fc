package app.elvarix.chadao

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Returns a menu-item label lambda drawn in the Song font.
 */
internal fun textSizeMenuLabel(
    label: String,
): @Composable () -> Unit = {
    Text(label, fontFamily = Song)
}
