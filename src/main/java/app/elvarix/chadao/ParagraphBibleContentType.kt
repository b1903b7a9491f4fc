package app.elvarix.chadao

// Maps a list index to the content type of the item at that index.
class ParagraphBibleContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // index must lie within items. Unlike the key, a null result is allowed here.
        return contentType(items[index])
    }
}
