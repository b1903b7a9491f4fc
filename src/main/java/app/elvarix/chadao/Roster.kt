package app.elvarix.chadao

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Top-level vals are created once, so every caller reuses the same lambda instance instead of
 * allocating a new one on each recomposition.
 */
internal val rosterEmptyBox: @Composable() (() -> Unit) = { Box(Modifier.fillMaxSize()) }
internal val unpinLabel: @Composable() (RowScope.() -> Unit) = { Text(tr("转非固定"), fontSize = 12.sp, color = Palette.ink2) }
internal val pinLabel: @Composable() (RowScope.() -> Unit) = { Text(tr("转固定"), fontSize = 12.sp, color = Palette.clayD) }
/**
 * A null content description marks the icon as decorative to accessibility services.
 */
internal val removeIcon: @Composable() (() -> Unit) = { Icon(Icons.Filled.Remove, null, Modifier.size(16.dp), Palette.ink2) }
internal val addIcon: @Composable() (() -> Unit) = { Icon(Icons.Filled.Add, null, Modifier.size(16.dp), Palette.ink2) }
