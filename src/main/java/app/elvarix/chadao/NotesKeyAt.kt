package app.elvarix.chadao

// Maps a list index to the key of the item at that index.
fun <T, R> NotesKeyAt(key: (T) -> R, items: List<T>): (Int) -> R = { key(items[it]) }
