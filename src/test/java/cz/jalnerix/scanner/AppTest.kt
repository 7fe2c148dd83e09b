package cz.jalnerix.scanner

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startRegistersBothNotificationChannels() {
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(app.getString(R.string.channel_service), nm.getNotificationChannel("service").name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("service").importance)
        assertEquals(app.getString(R.string.channel_scans), nm.getNotificationChannel("scans").name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("scans").importance)
    }
}
