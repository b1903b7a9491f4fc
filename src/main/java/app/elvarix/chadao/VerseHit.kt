package app.elvarix.chadao

/**
 * File-private: code in other files can only handle it as a Hit.
 */
private data class VerseHit(val key: VerseKey, val bookName: String, val text: String) : Hit
