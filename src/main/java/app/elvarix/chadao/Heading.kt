package app.elvarix.chadao

import kotlinx.serialization.Serializable

/** One section heading. */
@Serializable data class Heading(val zh: String = "", val en: String = "", val v: Int? = null)
