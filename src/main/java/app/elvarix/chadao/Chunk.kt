package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
internal data class Chunk(
    val verses: List<String> = emptyList(),
    val copyright: String = "",
)
