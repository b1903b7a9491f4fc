/*
 * Describes one pack as a kotlinx-serializable data record.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

/**
 * Only id and name are required when decoding; absent fields fall back to their defaults.
 */
@Serializable
data class PackInfo(
    val id: String,
    val name: String,
    val detail: String = "",
    val files: Int = 0,
    val bytes: Long = 0,
    val version: Int = 1,
    val hash: String = "",
    val url: String = "",
)
