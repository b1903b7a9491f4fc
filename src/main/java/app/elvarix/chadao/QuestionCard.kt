/*
 * Holds a question's text with its book, chapter, step kind and update time.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

/**
 * When decoding, an absent color becomes null and an absent favorite becomes false.
 */
@Serializable
data class QuestionCard(
    val key: QKey,
    val bookId: String,
    val bookName: String,
    val chapter: Int,
    val stepKind: String,
    val text: String,
    val color: String? = null,
    val favorite: Boolean = false,
    val updated: Long,
)
