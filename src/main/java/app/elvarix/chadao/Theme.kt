/*
 * Provides shared UI colour helpers: fixed ARGB tints keyed by group name, a light/dark colour
 * picker, and a card modifier.
 */
package app.elvarix.chadao

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// =====================================================================
// Theme · warm-paper (沉静米色) palette
// =====================================================================

/** Per-group tints, ARGB hex. */
val groupColorHex: Map<String, Long> = mapOf(
    "摩西五经" to 0xFF39648E,
    "历史书" to 0xFFA55A1E,
    "诗歌智慧" to 0xFF557A46,
    "大先知书" to 0xFF855023,
    "小先知书" to 0xFF6E7A49,
    "四福音" to 0xFFB06A1C,
    "历史" to 0xFF2A7168,
    "保罗书信" to 0xFF6A56A8,
    "普通书信" to 0xFF93507F,
    "预言书" to 0xFF9E3A4C,
)

// Picks the light or dark 0xAARRGGBB value and wraps it as a Compose Color.
fun dyn(light: Long, dark: Long, isDark: Boolean) = Color(if (isDark) dark else light)

/**
 * Background and border are applied before padding, so the padding insets content inside the
 * outline. Both use the same radius so the fill and border corners line up, and every card takes
 * full width whatever the caller's size.
 */
@Composable
fun Modifier.card(pad: Int = Gap.card, radius: Int = Radius.card): Modifier =
    this.fillMaxWidth()
        .background(Parch.surface, RoundedCornerShape(radius.dp))
        .border(1.dp, Parch.border, RoundedCornerShape(radius.dp))
        .padding(pad.dp)
