/*
 * A serializable mark for one verse: its key, a color string and a Long updated value.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
data class VerseMark(val key: VerseKey, val color: String, val updated: Long)
