package app.elvarix.chadao

/** The navigator that links the screens. */
class Nav(
    val push: (Screen) -> Unit,
    val pop: () -> Unit,
    val canPop: () -> Boolean = { true },
    private val book: (String) -> BookInfo? = { null },
) {
    // Opens the chapter of a stored book; an unknown book id does nothing.
    fun open(bookId: String, chapter: Int) { book(bookId)?.let { push(Screen.Chapter(it, chapter)) } }
}
