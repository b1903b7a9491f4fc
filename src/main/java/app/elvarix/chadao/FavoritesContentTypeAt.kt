package app.elvarix.chadao

// Maps a list index to the content type of the item at that index.
fun <T, R> FavoritesContentTypeAt(contentType: (T) -> R, items: List<T>): (Int) -> R =
    { contentType(items[it]) }
