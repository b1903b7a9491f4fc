package app.elvarix.chadao

/** One sibling app in the catalog belt. JSON field names match apps.json. */
data class SiblingApp(
    val id: String,
    val icon: String?,
    val name: Map<String, String>,         // { "zh-CN": ..., "en": ... }
    val tagline: Map<String, String>,
    val googlePlay: String?,
    val android: String?,
    val web: String?,
) {
    /** Link to open for this app: play first, then web, then the android link. */
    val androidTarget: String? get() = googlePlay ?: web ?: android
}
