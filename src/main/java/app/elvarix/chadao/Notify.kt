package app.elvarix.chadao

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * File-private wrapper; returns a compat manager built from ctx.
 */
private fun NotificationManagerCompatSafe(ctx: Context): NotificationManagerCompat =
    NotificationManagerCompat.from(ctx)
