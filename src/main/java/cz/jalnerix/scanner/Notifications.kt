package cz.jalnerix.scanner

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

/** Scan results as notifications, for when no overlay card may be drawn. */
object Notifications {
    /** Not the service's id 1. One id for all results, so a newer result replaces the last. */
    private const val RESULT_ID = 2

    fun result(context: Context, title: String, subtitle: String?) {
        val n = Notification.Builder(context, "scans")
            .setSmallIcon(R.drawable.ic_stat_scan)
            .setContentTitle(title)
            .setContentText(subtitle)
            .setAutoCancel(true)
            .build()
        try {
            context.getSystemService(NotificationManager::class.java).notify(RESULT_ID, n)
        } catch (_: SecurityException) {}
    }
}
