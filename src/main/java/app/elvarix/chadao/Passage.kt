package app.elvarix.chadao

import kotlinx.serialization.Serializable

// A range of verses within one book.
@Serializable
data class Passage(val book: String, val start: VerseRef, val end: VerseRef)
