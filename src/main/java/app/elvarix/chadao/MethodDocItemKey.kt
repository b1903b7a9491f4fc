/*
 * Builds the key for index i from both i and items[i].
 */
package app.elvarix.chadao

class MethodDocItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override operator fun invoke(i: Int) = key(i, items[i])
}
