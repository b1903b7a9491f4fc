/*
 * Gives null as the content type for every item.
 */
package app.elvarix.chadao

object MethodListContentTypeNull : (Any?) -> Any? {
    override operator fun invoke(item: Any?) = null
}
