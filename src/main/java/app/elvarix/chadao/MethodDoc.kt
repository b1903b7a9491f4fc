/*
 * Serializable record needing id and title; an omitted summary takes its default.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
internal data class MethodDoc(
    val id: String,
    val title: String,
    val summary: String = "",
)
