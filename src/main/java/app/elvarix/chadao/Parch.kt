package app.elvarix.chadao

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared colors that read correctly in light + dark.
object Parch {
    /**
     * Colors are read through composable getters.
     */
    val ink: Color @Composable get() = Palette.ink
    val muted: Color @Composable get() = Palette.ink2
    /**
     * Only border passes its own light and dark pair to dyn here.
     */
    val border: Color @Composable get() = dyn(0xFFEADFC6, 0xFF3E372E, isSystemInDarkTheme())
    val surface: Color @Composable get() = Palette.card
    val surfaceSolid: Color @Composable get() = Palette.card
    val accent: Color @Composable get() = Palette.amberD
}
