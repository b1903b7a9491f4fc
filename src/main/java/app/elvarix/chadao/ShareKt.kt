package app.elvarix.chadao

import android.content.Context
import android.graphics.Bitmap

/**
 * Any exception from rendering yields null, so callers must handle a missing bitmap.
 */
internal fun shareBitmap(context: Context, data: ShareData): Bitmap? =
    runCatching { ShareCard.render(context, data) }.getOrNull()
