package app.elvarix.chadao

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable

// Shared colors that read correctly in light + dark.
object Parch {
    /**
     * Colors are ARGB Longs with an opaque 0xFF alpha, read through composable getters.
     */
    val ink: Long @Composable get() = Palette.ink
    val muted: Long @Composable get() = Palette.ink2
    /**
     * Only border passes its own light and dark pair to dyn here.
     */
    val border: Long @Composable get() = dyn(0xFFEADFC6, 0xFF3E372E, isSystemInDarkTheme())
    val surface: Long @Composable get() = Palette.card
    val surfaceSolid: Long @Composable get() = Palette.card
    val accent: Long @Composable get() = Palette.amberD
}
