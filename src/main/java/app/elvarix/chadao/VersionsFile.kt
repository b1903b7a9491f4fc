/*
 * Serializable holder of versions, proxy and maxSpan; absent fields take defaults.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
internal data class VersionsFile(val versions: List<BibleVersion> = emptyList(), val proxy: String = "", val maxSpan: Int = 40)
