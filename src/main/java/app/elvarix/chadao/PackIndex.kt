/*
 * Serializable index of PackInfo entries plus a version; either field may be absent and falls back
 * to its default.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
internal data class PackIndex(
  val version: Int = 1,
  val packs: List<PackInfo> = emptyList(),
)
