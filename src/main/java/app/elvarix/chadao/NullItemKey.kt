/*
 * Function object that returns a null key for any item.
 */
package app.elvarix.chadao

internal object NullItemKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
