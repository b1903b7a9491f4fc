package app.elvarix.chadao

// Maps a list index to the key of the item at that index.
class ParagraphBibleKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // index must lie within items; a get outside that range throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
