package app.elvarix.chadao

// Default content type for list items: none.
object DefaultItemKey : (Any) -> Any? {
    /**
     * Null puts every list item under one shared content type.
     */
    override fun invoke(item: Any): Any? = null
}
