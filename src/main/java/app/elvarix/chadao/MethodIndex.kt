/*
 * Holds a serializable list of MethodDoc entries, which decodes as an empty list when the input
 * leaves the field out.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
internal data class MethodIndex(
    val docs: List<MethodDoc> = emptyList()
)
