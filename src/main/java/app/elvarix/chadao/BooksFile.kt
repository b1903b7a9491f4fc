/*
 * Serializable wrapper putting a list of BookInfo entries under books.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
data class BooksFile(
    val books: List<BookInfo>
)
