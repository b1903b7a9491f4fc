/*
 * Serializable question record: only text is required, other fields default to null, and core is
 * decoded via LenientBool.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable data class Question(
  val text: String, val level: String? = null,
  @Serializable(LenientBool::class) val core: Boolean? = null,
  val textualBasis: String? = null, val expectedAnswer: String? = null
)
