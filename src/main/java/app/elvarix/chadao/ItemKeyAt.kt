/*
 * Adapts a per-item key function to index-based lookups over items.
 */
package app.elvarix.chadao

class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
