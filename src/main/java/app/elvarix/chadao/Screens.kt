package app.elvarix.chadao

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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

// Top bar of a pushed page: back while the stack can pop, the title, an optional search button, then the actions.
@Composable
fun Bar(title: String, onSearch: (() -> Unit)? = null, trailing: @Composable RowScope.() -> Unit = emptyActions) {
    val nav = LocalNav.current
    Row(Modifier.fillMaxWidth().statusBarsPadding().height(52.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        if (nav.canPop()) IconButton(onClick = nav.pop, content = backIcon) else Spacer(Modifier.width(12.dp))
        Text(title, Modifier.weight(1f), color = Palette.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (onSearch != null) IconButton(onClick = onSearch, content = accentSearchIcon)
        trailing()
    }
}

// Title row of Home and 我的: search, and the 字号 menu with the text sizes and the interface language.
@Composable
fun PageHeader(title: String) {
    val nav = LocalNav.current
    val size = LocalTextSize.current
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = Palette.ink, fontSize = 28.sp, fontFamily = Ming)
        IconButton(onClick = { nav.push(Screen.Search) }, content = searchIcon)
        Box {
            IconButton(onClick = { open = true }, content = fontSizeIcon)
            DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = Palette.card) {
                textSizeLabels.forEachIndexed { i, label ->
                    DropdownMenuItem(text = textSizeMenuLabel(label), trailingIcon = textSizeMenuCheck(size, i), onClick = { size.intValue = i; open = false })
                }
                HorizontalDivider(color = Palette.edge)
                DropdownMenuItem(text = textSizeMenuLangLabel("中文"), trailingIcon = textSizeMenuLangCheck(Lang.ZH), onClick = { Lang.set(Lang.ZH); open = false })
                DropdownMenuItem(text = textSizeMenuLangLabel("English"), trailingIcon = textSizeMenuLangCheck(Lang.EN), onClick = { Lang.set(Lang.EN); open = false })
            }
        }
    }
}
