/*
 * Shows a BibleNotice inside a lazy list item for the Bible IDs the current mode reads.
 */
package app.elvarix.chadao

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ParagraphBibleNotice(
    private val mode: BibleMode,
    private val store: Store
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The primary ID is always listed first, and the parallel ID is added only when
        // mode.showsEn is true.
        val needBible = if (mode.showsEn) {
            listOf(store.primaryID, store.parallelID)
        } else {
            listOf(store.primaryID)
        }
        BibleNotice(needBible)
    }
}
