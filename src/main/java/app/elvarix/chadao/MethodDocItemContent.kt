/*
 * Draws entry i through MethodBlockView; an entry that is not a MethodBlock makes the cast throw.
 */
package app.elvarix.chadao

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class MethodDocItemContent(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) =
        MethodBlockView(items[i] as MethodBlock)
}
