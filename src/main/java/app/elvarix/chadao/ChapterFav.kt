/*
 * Serializable record of one chapter of a book, with a derived key.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
data class ChapterFav(
    val bookId: String,
    val bookName: String,
    val chapter: Int,
    val updated: Long
) {
    /**
     * Rebuilt on each read, e.g. "b1" and chapter 3 give "b1#3".
     */
    val id: String
        get() = "$bookId#$chapter"
}
