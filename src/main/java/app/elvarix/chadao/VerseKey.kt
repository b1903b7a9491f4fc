package app.elvarix.chadao

import kotlinx.serialization.Serializable

// A verse identity: book + chapter + verse.
@Serializable
data class VerseKey(val book: String, val chapter: Int, val verse: Int)
