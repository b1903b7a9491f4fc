/*
 * Serializable record of a visited chapter; its id joins bookId and chapter with '#', for example
 * "gen#3".
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
data class ChapterVisit(
    val bookId: String,
    val bookName: String,
    val chapter: Int,
    val hasStudy: Boolean,
    val updated: Long,
) { val id: String get() = "$bookId#$chapter" }
