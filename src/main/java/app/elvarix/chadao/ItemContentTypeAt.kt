package app.elvarix.chadao

/**
 * Index-based form of a per-item content-type function. The index must lie within items.
 */
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Maps a list index to its item's content type. Index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
