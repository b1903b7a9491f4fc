/*
 * Clears a page's saved state when its effect is disposed, but only if the back stack has shrunk
 * below that page's depth.
 */
package app.elvarix.chadao

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList

// Drop the SaveableStateHolder entry for a popped page.
internal class PageStateDisposer(
    private val stack: SnapshotStateList<*>,
    private val depth: Int,
    private val holder: SaveableStateHolder,
) : DisposableEffectResult {
    override fun dispose() {
        // Example: with depth 3 the key is "page-2". Once the stack holds 2 entries, that page was
        // popped and its state is dropped.
        if (stack.size < depth) holder.removeState("page-" + (depth - 1))
    }
}
