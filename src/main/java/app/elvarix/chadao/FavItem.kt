package app.elvarix.chadao

import kotlinx.serialization.Serializable

/** One favourite: a verse key and the time it was added. */
@Serializable
data class FavItem(
    val key: VerseKey,
    val added: Long,
)
