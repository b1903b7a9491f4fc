/*
 * Each getter returns the matching material icon on every read, so toolbar code can refer to these
 * four names.
 */
package app.elvarix.chadao

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.ui.graphics.vector.ImageVector

// Toolbar icons of the chapter screen, over the material icons.
object TbIcons {
    val ChevronLeft: ImageVector get() = Icons.Filled.ChevronLeft
    val ChevronRight: ImageVector get() = Icons.Filled.ChevronRight
    /**
     * The auto-mirrored list icon flips in right-to-left layouts.
     */
    val List: ImageVector get() = Icons.AutoMirrored.Filled.List
    val DotsV: ImageVector get() = Icons.Filled.MoreVert
}
