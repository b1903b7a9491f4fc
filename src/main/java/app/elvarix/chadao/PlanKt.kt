package app.elvarix.chadao

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun readPlanEditorFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun writePlanEditorFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readPlanEditorPlan(state: MutableState<StudyPlan>): StudyPlan = state.value

/**
 * A labelled row showing [value] with buttons that step it by one, kept within [min]..[max].
 */
@Composable
private fun NumberRow(label: String, value: Int, min: Int, max: Int, onValueChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Palette.ink, fontSize = 15.sp, fontFamily = song)
        // Takes the leftover width, pushing the stepper to the right edge.
        Spacer(Modifier.weight(1f))
        // Fires only while value > min, so presses at min do nothing, and a value already below
        // min is never pushed lower; with min 1, a value of 1 stays 1.
        IconButton(onClick = { if (value > min) onValueChange(value - 1) }, modifier = Modifier.size(30.dp)) { Icon(Icons.Rounded.Remove, null, tint = Palette.ink, modifier = Modifier.size(18.dp)) }
        // A 34dp minimum width keeps the buttons from shifting much as the digit count changes.
        Text("$value", color = Palette.ink, fontSize = 16.sp, fontFamily = song, textAlign = TextAlign.Center, modifier = Modifier.widthIn(min = 34.dp))
        // Same guard on the upper side: with max 10, a value of 10 ignores presses.
        IconButton(onClick = { if (value < max) onValueChange(value + 1) }, modifier = Modifier.size(30.dp)) { Icon(Icons.Rounded.Add, null, tint = Palette.ink, modifier = Modifier.size(18.dp)) }
    }
}
