package app.elvarix.chadao

import kotlinx.serialization.Serializable

// The verse that opens a new paragraph + its paragraph kind.
@Serializable data class ParaStart(val v: Int, val k: String = "p")
