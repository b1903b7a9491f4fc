package app.elvarix.chadao

// Opens the chapter of a note, scrolled to its verse.
internal class NotesOpenChapter(private val nav: Nav, private val book: BookInfo, private val note: Note) :
    () -> Unit {
  /**
   * Chapter and verse come from the note; the book is passed separately.
   */
  public override fun invoke(): Unit {
    nav.push(Screen.Chapter(book, note.key.chapter, note.key.verse))
  }
}
