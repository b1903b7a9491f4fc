/*
 * Serializable chapter-and-verse pair; neither number is range-checked here.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
data class VerseRef(val chapter: Int, val verse: Int)
