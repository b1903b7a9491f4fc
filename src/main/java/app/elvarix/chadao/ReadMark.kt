package app.elvarix.chadao

import kotlinx.serialization.Serializable

// A reading progress mark: the lesson position to return to.
@Serializable
data class ReadMark(
    val lessonId: String,
    val bookId: String,
    val bookName: String,
    val chapter: Int,
    val lessonTitle: String,
    val stepKind: String,
    val questionNumber: Int,
    val questionTotal: Int,
    val done: Boolean,
    val updated: Long,
)
