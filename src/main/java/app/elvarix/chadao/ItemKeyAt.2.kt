package app.elvarix.chadao

/**
 * Turns a per-item key function into an index lookup. The index must lie within items.
 */
internal class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
