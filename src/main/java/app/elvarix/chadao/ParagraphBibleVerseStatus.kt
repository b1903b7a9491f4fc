/*
 * Emits an online verse status for one book chapter in the primary Bible, and a second one for the
 * parallel Bible when mode.showsEn holds.
 */
package app.elvarix.chadao

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ParagraphBibleVerseStatus(
    private val store: Store,
    private val book: BookInfo,
    private val chapter: Int,
    private val mode: BibleMode
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        OnlineVerseStatus(store.primaryID, book, chapter)
        // The primary status is always emitted before this optional parallel one.
        if (mode.showsEn) {
            OnlineVerseStatus(store.parallelID, book, chapter)
        }
    }
}
