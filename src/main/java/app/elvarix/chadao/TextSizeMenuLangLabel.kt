package app.elvarix.chadao

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same as textSizeMenuLabel: the label text in the Song font.
 */
internal fun textSizeMenuLangLabel(
    label: String,
): @Composable () -> Unit = {
    Text(label, fontFamily = Song)
}
