package app.elvarix.chadao

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Passes the captured arguments together with the composer to chapterViewRecompose.
class ChapterViewRecompose(
    private val book: BookInfo,
    private val chapter: Int,
    private val mode: BibleMode,
    private val selectedVerses: Set<*>,
    private val highlightVerse: Int?,
    private val pen: Pen,
    private val editing: Boolean,
    private val showNumbers: Boolean,
    private val onVerseClick: Function1<*, *>,
    private val onVerseLongClick: Function1<*, *>,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int
) : Function2<Composer, Int, Any?> {
    /**
     * changed, changed1 and defaults are fixed when this object is built; changedFlags comes from
     * each call. Keep the arguments in chapterViewRecompose's parameter order.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        return chapterViewRecompose(book, chapter, mode, selectedVerses, highlightVerse, pen, editing, showNumbers, onVerseClick, onVerseLongClick, modifier, changed, changed1, defaults, composer, changedFlags)
    }
}
