package app.elvarix.chadao

class ItemKeyAt(
    private val key: (Hit) -> Any,
    private val items: List<Hit>
) : (Int) -> Any {
    /**
     * Index must lie within items. Lazy lists reject duplicate keys, so key must give each hit a
     * unique value.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
