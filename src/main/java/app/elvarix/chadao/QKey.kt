/*
 * Serializable value key that pairs a lesson id with a question number.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable data class QKey(val lessonId: String, val number: Int)
