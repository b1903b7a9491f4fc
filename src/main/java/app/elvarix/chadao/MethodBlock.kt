/*
 * Serializable block record where only t is required; every other field decodes as null when
 * absent.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
internal data class MethodBlock(
    val t: String,
    val text: String? = null,
    val level: Int? = null,
    val num: Int? = null,
    val head: List<String>? = null,
    val rows: List<List<String>>? = null,
)
