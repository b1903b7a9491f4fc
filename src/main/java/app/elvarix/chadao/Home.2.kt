package app.elvarix.chadao

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A clickable column holding an icon and a label whose colours follow the
// selected state.
@Composable
private fun Tab(label: String, icon: ImageVector, active: Boolean, onClick: () -> Unit) {
    // The clickable comes after the fixed size, so the whole 62 by 54 dp box is the tap target,
    // not just the icon and text.
    Column(Modifier.width(62.dp).height(54.dp).clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        // The label doubles as the icon's content description for accessibility services.
        Icon(icon, label, Modifier.size(20.dp), tint = if (active) Palette.clayD else Palette.ink2)
        // The active state also switches to semi-bold, so the selection shows by weight as well as
        // colour.
        Text(label, color = if (active) Palette.clayD else Palette.ink2, fontSize = 11.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal, fontFamily = song)
    }
}
