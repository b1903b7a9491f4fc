package app.elvarix.chadao

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Semantic colour tokens. Each token holds a light and a dark ARGB value, and [dyn] picks the one
 * matching the system theme.
 */
object Palette {
    // Surfaces
    val ground:  Color @Composable get() = dyn(0xFFFBF4E4L, 0xFF191713L, isSystemInDarkTheme())
    val card:    Color @Composable get() = dyn(0xFFFBF7EFL, 0xFF221F19L, isSystemInDarkTheme())
    val edge:    Color @Composable get() = dyn(0xFFEADFC6L, 0xFF38322AL, isSystemInDarkTheme())

    // Text
    val ink:  Color @Composable get() = dyn(0xFF2C2A24L, 0xFFF0EADDL, isSystemInDarkTheme())
    val ink2: Color @Composable get() = dyn(0xFF6B6456L, 0xFFB5AC9AL, isSystemInDarkTheme())

    // Signature tokens
    val amber:   Color @Composable get() = dyn(0xFFE0A231L, 0xFFE8B855L, isSystemInDarkTheme())
    /**
     * In dark theme each D variant is lighter than its base token, not darker.
     */
    val amberD:  Color @Composable get() = dyn(0xFFB8801BL, 0xFFF0C36AL, isSystemInDarkTheme())
    val amberBg: Color @Composable get() = dyn(0xFFF8EBD1L, 0xFF362B15L, isSystemInDarkTheme())
    val clay:    Color @Composable get() = dyn(0xFFC9603FL, 0xFFDB7A5AL, isSystemInDarkTheme())
    val clayD:   Color @Composable get() = dyn(0xFFA94A2CL, 0xFFE99578L, isSystemInDarkTheme())
    val clayBg:  Color @Composable get() = dyn(0xFFFAE9E2L, 0xFF3A231BL, isSystemInDarkTheme())
    /**
     * Dark theme pairs the lighter clay with a near-black foreground instead of white.
     */
    val onClay:  Color @Composable get() = dyn(0xFFFFFFFFL, 0xFF241611L, isSystemInDarkTheme())
    val leaf:    Color @Composable get() = dyn(0xFF79B457L, 0xFF86C064L, isSystemInDarkTheme())
    val leafD:   Color @Composable get() = dyn(0xFF5C9040L, 0xFF9ED27EL, isSystemInDarkTheme())
    val leafBg:  Color @Composable get() = dyn(0xFFECF4E2L, 0xFF223020L, isSystemInDarkTheme())

    // Container surfaces
    val scripture: Color @Composable get() = dyn(0xFFF5EEDCL, 0xFF1F1C17L, isSystemInDarkTheme())
    val cite:      Color @Composable get() = dyn(0xFFF3E2BCL, 0xFF4A3C1CL, isSystemInDarkTheme())
    val speak:     Color @Composable get() = dyn(0xFFE2EFD4L, 0xFF2C3A24L, isSystemInDarkTheme())

    /**
     * In dark theme, moves each RGB channel of [argb] toward white by [amount]; in light theme the
     * colour is returned unchanged.
     */
    @Composable
    fun lift(argb: Long, amount: Float = 0.42f): Color {
        // With the default 0.42, a channel of 0.5 becomes 0.5 + 0.5 × 0.42 = 0.71; amount 0 leaves
        // the colour as is, and 1 gives white.
        val c = Color(argb)
        // Light theme returns the stored value exactly, with no arithmetic applied.
        if (!isSystemInDarkTheme()) return c
        return Color(
            red   = c.red   + (1f - c.red)   * amount,
            green = c.green + (1f - c.green) * amount,
            blue  = c.blue  + (1f - c.blue)  * amount,
        )
    }
}
