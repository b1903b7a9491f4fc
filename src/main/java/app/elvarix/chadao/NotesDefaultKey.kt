package app.elvarix.chadao

// Default content type for a notes list item: none.
@Suppress("UNUSED_PARAMETER")
fun NotesDefaultKey(item: Any?): Any? = null
