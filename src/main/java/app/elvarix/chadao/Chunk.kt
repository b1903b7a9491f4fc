package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
private data class Chunk(
    val verses: List<String> = emptyList(),
    val copyright: String = "",
)
