/*
 * Draws a star icon for a fixed fav flag, and invoking the instance inside a composable emits it.
 */
package app.elvarix.chadao

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

class MarkBarStar(private val fav: Boolean) {

    @Composable
    operator fun invoke() {
        // Filled amberD star when fav is true, outlined ink2 otherwise; the null argument gives no
        // content description.
        Icon(if (fav) Icons.Filled.Star else Icons.Filled.StarBorder, null, tint = if (fav) Palette.amberD else Palette.ink2)
    }
}
