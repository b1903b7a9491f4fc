package app.elvarix.chadao

import androidx.compose.runtime.Composer

// Passes the captured arguments together with the composer to chapterBodyRecompose.
class ChapterBodyRecompose(
    private val book: BookInfo,
    private val chapter: Int,
    private val verses: List<*>,
    private val parallelVerses: List<*>,
    private val showParallel: Boolean,
    private val mode: BibleMode,
    private val selectedVerses: Set<*>,
    private val highlightVerse: Int?,
    private val pen: Pen,
    private val editing: Boolean,
    private val showNumbers: Boolean,
    private val onVerseClick: Function1<*, *>,
    private val onVerseLongClick: Function1<*, *>,
    private val changed: Int,
    private val defaults: Int
) : Function2<Composer, Int, Any?> {
    /**
     * changed and defaults are fixed when this object is built; only changedFlags comes from each
     * call. Arguments are positional, so keep them in chapterBodyRecompose's parameter order.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        return chapterBodyRecompose(book, chapter, verses, parallelVerses, showParallel, mode, selectedVerses, highlightVerse, pen, editing, showNumbers, onVerseClick, onVerseLongClick, changed, defaults, composer, changedFlags)
    }
}
