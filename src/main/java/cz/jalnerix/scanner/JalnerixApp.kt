/*
 * Registers two notification channels when the process starts: a low-importance "service" channel
 * and a high-importance "scans" channel, both titled from string resources, so they exist before
 * anything posts to those IDs.
 */
package cz.jalnerix.scanner

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class JalnerixApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel("service", getString(R.string.channel_service), NotificationManager.IMPORTANCE_LOW),
        )
        nm.createNotificationChannel(
            NotificationChannel("scans", getString(R.string.channel_scans), NotificationManager.IMPORTANCE_HIGH),
        )
    }
}
