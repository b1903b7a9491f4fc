package app.elvarix.chadao

/**
 * A study question (or its expected answer) that matched the search.
 */
data class QuestionHit(val book: BookInfo, val chapter: Int, val kind: String, val text: String) : Hit
