/*
 * Serializable record holding text for one book chapter, with its kind, a keep flag defaulting
 * false, and an update value.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
data class Insight(
    val id: String,
    val kind: String,
    val bookId: String,
    val bookName: String,
    val chapter: Int,
    val text: String,
    val keep: Boolean = false,
    val updated: Long,
)
