/*
 * Gives a null key for every index, after reading items[i].
 */
package app.elvarix.chadao

class MethodDocItemNullKey(private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
