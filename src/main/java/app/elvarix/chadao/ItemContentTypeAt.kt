package app.elvarix.chadao

class ItemContentTypeAt(
    private val contentType: (Hit) -> Any?,
    private val items: List<Hit>
) : (Int) -> Any? {
    /**
     * Maps a list index to its hit's content type. Index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
