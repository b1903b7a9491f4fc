/*
 * Holds one pack's id, name, version, hash and file map for kotlinx serialization; omitted fields
 * decode to their defaults.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
internal data class PackBody(
  val id: String,
  val name: String,
  val version: Int = 1,
  val hash: String = "",
  val files: Map<String, String> = emptyMap(),
)
