/*
 * Serializable book text: chapters, each held as a list of strings.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
data class BookText(
    val chapters: List<List<String>>
)
