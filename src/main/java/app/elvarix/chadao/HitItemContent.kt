/*
 * Renders one search hit as a result card inside a lazy list, choosing its label and tap action by
 * hit type. Verse hits navigate only when the store resolves their book, while question hits
 * always push a chapter screen.
 */
package app.elvarix.chadao

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class HitItemContent(
    private val items: List<Hit>,
    private val q: String,
    private val store: Store,
    private val nav: Nav
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items.
        val hit = items[index]
        when (hit) {
            is VerseHit -> {
                // For example, chapter 3 verse 16 yields the translated book name followed by "
                // 3:16".
                val meta = tr(hit.bookName) + " " + hit.key.chapter + ":" + hit.key.verse
                ResultCard(
                    meta,
                    hit.text,
                    q,
                    onClick = remember(
                        store,
                        hit,
                        nav
                    ) {
                        {
                            // Only navigate when the store knows the verse's book.
                            store.book(hit.key.book)?.let { b ->
                                nav.push(
                                    Screen.Chapter(b, hit.key.chapter, hit.key.verse)
                                )
                            }; Unit
                        }
                    }
                )
            }
            is QuestionHit -> {
                // A middle dot separates the chapter number from the translated kind.
                val meta = tr(hit.book.name) + " " + hit.chapter + " \u00b7 " + tr(
                    hit.kind
                )
                // The click lambda is remembered on nav and hit, so recompositions reuse it until
                // either changes.
                ResultCard(
                    meta,
                    hit.text,
                    q,
                    onClick = remember(nav, hit) {
                        {
                            nav.push(
                                Screen.Chapter(hit.book, hit.chapter, null, null, true)
                            ); Unit
                        }
                    }
                )
            }
        }
    }
}
