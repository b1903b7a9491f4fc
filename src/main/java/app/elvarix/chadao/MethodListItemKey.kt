/*
 * Maps index i to a key computed from items[i] alone.
 */
package app.elvarix.chadao

class MethodListItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override operator fun invoke(i: Int) = key(items[i])
}
