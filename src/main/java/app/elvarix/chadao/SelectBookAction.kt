package app.elvarix.chadao

import androidx.compose.runtime.MutableState

internal class SelectBookAction(
    private val book: BookInfo,
    private val draft: MutableState<StudyPlan>,
    private val pickingBook: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        // Choosing a book resets fromChapter to 1 and takes toChapter from the book. A non-blank
        // name the user typed is kept.
        draft.value = draft.value.copy(
            // 名字为空时按书卷起默认名
            name = draft.value.name.ifBlank { tr("{0}小组", tr(book.name)) },
            bookId = book.id, bookName = book.name,
            fromChapter = 1, toChapter = book.chapters,
        )
        pickingBook.value = false
    }
}
