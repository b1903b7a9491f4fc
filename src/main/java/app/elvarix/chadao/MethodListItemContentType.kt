/*
 * Maps index i to a content type by applying contentType to items[i].
 */
package app.elvarix.chadao

class MethodListItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(i: Int) = contentType(items[i])
}
