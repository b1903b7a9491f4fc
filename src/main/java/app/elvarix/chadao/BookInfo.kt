/*
 * Serializable book record; every field is required when decoded, none default.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
data class BookInfo(
    val id: String,
    val name: String,
    val chapters: Int,
    val group: String,
    val testament: String,
)
