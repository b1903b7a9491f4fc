package app.elvarix.chadao

import kotlinx.serialization.Serializable

/** One entry of the update feed (Updater.FEED). */
@Serializable
data class Release(
    val version: String,
    val versionCode: Int,
    val notes: String = "",
    val apkUrl: String = "",
    val downloadUrl: String = "",
)
