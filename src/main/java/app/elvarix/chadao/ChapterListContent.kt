package app.elvarix.chadao

import androidx.compose.foundation.lazy.LazyListScope

// Passes the captured arguments together with the list scope to chapterListContent.
class ChapterListContent(
    private val paragraphs: List<*>,
    private val store: Store,
    private val book: BookInfo,
    private val chapter: Int,
    private val mode: BibleMode,
    private val verseMarks: Map<*, *>,
    private val verses: List<*>,
    private val parallelVerses: List<*>,
    private val selectedVerses: Set<*>,
    private val highlightVerse: Int?,
    private val pen: Pen,
    private val editing: Boolean,
    private val showNumbers: Boolean,
    private val onVerseClick: Function1<*, *>,
    private val onVerseLongClick: Function1<*, *>
) : Function1<LazyListScope, Any?> {
    /**
     * The captured lists, flags and callbacks are the same on every call; only scope changes. Keep
     * the arguments in chapterListContent's parameter order, with scope last.
     */
    override fun invoke(scope: LazyListScope): Any? {
        return chapterListContent(paragraphs, store, book, chapter, mode, verseMarks, verses, parallelVerses, selectedVerses, highlightVerse, pen, editing, showNumbers, onVerseClick, onVerseLongClick, scope)
    }
}
