package app.elvarix.chadao

/**
 * Private to this file; code elsewhere sees these values only as Hit.
 */
private data class QuestionHit(val book: BookInfo, val chapter: Int, val kind: String, val text: String) : Hit
