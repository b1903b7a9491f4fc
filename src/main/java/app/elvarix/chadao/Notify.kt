package app.elvarix.chadao

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * File-private wrapper; returns a compat manager built from ctx.
 */
private fun notificationManager(ctx: Context): NotificationManagerCompat =
    NotificationManagerCompat.from(ctx)

/** Posts the reminder that PlanNotify scheduled, with the title, body and id it put in the intent. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val n = NotificationCompat.Builder(ctx, PlanNotify.CHANNEL)
            .setSmallIcon(R.drawable.ic_fg)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("body"))
            .setAutoCancel(true)
            .build()
        notificationManager(ctx).notify(intent.getIntExtra("id", 0), n)
    }
}
