package app.elvarix.chadao

/**
 * A verse whose text matched the search.
 */
data class VerseHit(val key: VerseKey, val bookName: String, val text: String) : Hit
