/*
 * Labels the sign-in button from two flags. Busy wins over sent, so a pending request shows the
 * wait text whichever step is active.
 */
package app.elvarix.chadao

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.ButtonLabel(busy: MutableState<Boolean>, sent: MutableState<Boolean>) {
    Text(tr(if (busy.value) "稍等…" else if (sent.value) "登录" else "发验证码"), color = Palette.onClay, fontSize = 16.sp, fontFamily = Song)
}
