/*
 * Serializable translation record; omitted optional fields fall back to defaults when decoded.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
data class BibleVersion(
    val id: String,
    val name: String,
    val lang: String = "",
    val detail: String = "",
    val audio: Boolean = false,
    val online: Boolean = false,
    val path: String? = null,
    val notice: String? = null,
) {
    /**
     * Exact, case-sensitive match on path; null gives false.
     */
    val isBundled: Boolean get() = path == "cuv" || path == "web"
}
