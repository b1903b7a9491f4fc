package app.elvarix.chadao

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Read bar play/pause icon: shows Play while the reader is paused,
// Pause otherwise.

@Composable
fun ReadBarPlayPauseIcon(reader: Reader) {
    // A null contentDescription marks the icon as decorative to accessibility services.
    Icon(
        imageVector = if (reader.paused) {
            Icons.Filled.PlayArrow
        } else {
            Icons.Filled.Pause
        },
        contentDescription = null,
        tint = Palette.ink,
    )
}
