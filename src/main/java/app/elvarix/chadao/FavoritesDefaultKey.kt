package app.elvarix.chadao

// Default content type for a favorites list item: none.
@Suppress("UNUSED_PARAMETER")
fun FavoritesDefaultKey(item: Any?): Any? = null
