package app.elvarix.chadao

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Adds nothing to the row slot.
 */
internal val emptyActions: @Composable() (RowScope.() -> Unit) = { }
/**
 * The auto-mirrored arrow flips in right-to-left layouts; its tint is Parch.accent, unlike the
 * Palette-tinted icons below.
 */
internal val backIcon: @Composable() (() -> Unit) = { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("返回"), tint = Parch.accent) }
internal val emptyActionsAlt: @Composable() (RowScope.() -> Unit) = { }
internal val searchIcon: @Composable() (() -> Unit) = { Icon(Icons.Filled.Search, tr("搜索"), tint = Palette.ink2) }
internal val fontSizeIcon: @Composable() (() -> Unit) = { Icon(Icons.Filled.FormatSize, tr("字号"), tint = Palette.ink2) }
internal val accentSearchIcon: @Composable() (() -> Unit) = { Icon(Icons.Filled.Search, tr("搜索"), tint = Parch.accent) }
