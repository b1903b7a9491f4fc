/*
 * Serializable record that ties a note's text to a VerseKey, with a Long update value.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
data class Note(val key: VerseKey, val text: String, val updated: Long)
