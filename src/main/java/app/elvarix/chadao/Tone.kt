/*
 * Maps a section kind string to the icon and emphasis weight used to display that section.
 */
package app.elvarix.chadao

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector

// =====================================================================
// Section tone — an icon plus how strongly a paragraph of that type is
// emphasised, chosen by the section kind. Unknown kinds fall back to a
// plain circle.
// =====================================================================
data class Tone(val icon: ImageVector, val emphasis: Float) {
    companion object {
        /**
         * Matching is exact string equality. Two kinds share the Favorite icon, and four kinds get
         * full emphasis 1.0. Every other kind, including unrecognised ones, gets 0.45, so a
         * misspelt kind keeps the lower weight but shows the circle.
         */
        fun of(kind: String): Tone = when (kind) {
            "回应与代祷", "代祷" -> Tone(Icons.Filled.Favorite, 0.45f)
            "开场" -> Tone(Icons.Filled.AutoAwesome, 0.45f)
            "应用" -> Tone(Icons.Filled.PanTool, 1.0f)
            "朗读" -> Tone(Icons.Filled.MenuBook, 0.45f)
            "观察" -> Tone(Icons.Filled.Search, 1.0f)
            "解释" -> Tone(Icons.Filled.Lightbulb, 1.0f)
            "初印象" -> Tone(Icons.Filled.ChatBubble, 0.45f)
            "神学综合" -> Tone(Icons.Filled.Layers, 1.0f)
            else -> Tone(Icons.Filled.Circle, 0.45f)
        }
    }
}
