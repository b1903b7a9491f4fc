package app.elvarix.chadao

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

/** Puts a text on the clipboard and says so. */
object ClipScripture {
    fun copy(ctx: Context, text: String) {
        ctx.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(tr("查到"), text))
        Toast.makeText(ctx, tr("已复制"), Toast.LENGTH_SHORT).show()
    }
}
