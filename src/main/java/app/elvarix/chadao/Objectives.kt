/*
 * Serializable holder of three optional texts; any field missing from the input decodes as null.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
data class Objectives(val head: String? = null, val heart: String? = null, val hands: String? = null)
