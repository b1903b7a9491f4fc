package app.elvarix.chadao

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.sp

// Result count under the list: "{n} 条", or "前 300 条" when scope 0 has hit the 300 cap.
class SearchCountLabel(
    private val hits: List<Hit>,
    private val scope: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The constructor's MutableIntState is reached as this.scope because the LazyItemScope
        // parameter shadows it. At 300 or more hits in scope 0, the label shows the cap instead of
        // the count.
        val label = if (this.scope.intValue == 0 && hits.size >= 300) tr("前 300 条")
            else tr("{0} 条", hits.size)
        Text(label, color = Parch.muted, fontSize = 12.sp)
    }
}
