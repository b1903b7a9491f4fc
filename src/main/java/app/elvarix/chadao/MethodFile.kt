/*
 * Holds a serializable list of MethodBlock entries, which decodes as an empty list when the input
 * leaves the field out.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
internal data class MethodFile(
    val blocks: List<MethodBlock> = emptyList()
)
