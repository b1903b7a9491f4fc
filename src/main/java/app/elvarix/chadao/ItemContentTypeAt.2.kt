package app.elvarix.chadao

/**
 * Index-based form of a per-item content-type function. The index must lie within items.
 */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
