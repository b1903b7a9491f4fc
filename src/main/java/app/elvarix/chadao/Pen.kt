/*
 * Defines four highlight pens, each pairing a short label with a fill color and a dot color.
 */
package app.elvarix.chadao

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

enum class Pen(val label: String) {
    yellow("黄"), green("绿"), blue("蓝"), pink("粉");
    /**
     * Composable getter, so it is only readable during composition; each pen passes a light value,
     * a dark value and isSystemInDarkTheme to dyn.
     */
    val fill: Color @Composable get() = when (this) {
        yellow -> dyn(0xFFF6E3A6, 0xFF554318, isSystemInDarkTheme()); green -> dyn(0xFFD9E6BA, 0xFF3A4726, isSystemInDarkTheme())
        blue -> dyn(0xFFCFDCEA, 0xFF27394B, isSystemInDarkTheme()); pink -> dyn(0xFFF1D4CC, 0xFF4A2C24, isSystemInDarkTheme())
    }
    /**
     * Built the same way as fill, with a separate light and dark pair per pen.
     */
    val dot: Color @Composable get() = when (this) {
        yellow -> dyn(0xFFC99A24, 0xFFE0BC5E, isSystemInDarkTheme()); green -> dyn(0xFF7E9A4E, 0xFFA3BE79, isSystemInDarkTheme())
        blue -> dyn(0xFF5B83A8, 0xFF8FB0CE, isSystemInDarkTheme()); pink -> dyn(0xFFC1705E, 0xFFDA9C8C, isSystemInDarkTheme())
    }
}
