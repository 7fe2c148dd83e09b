package cz.jalnerix.scanner

import android.app.AlertDialog
import android.app.NotificationManager
import android.os.PowerManager
import android.provider.Settings
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import stubs.scanserver.ScanServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val h = Harness()

    private fun open(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun shown(c: ActivityController<MainActivity>) = h.texts(c.get().window.decorView)

    private fun tap(c: ActivityController<MainActivity>, label: String) =
        h.views(c.get().window.decorView).single { it is Button && it.text == label }.performClick()

    /** What a row shows beside [label]: chk_ok, or a button. */
    private fun beside(c: ActivityController<MainActivity>, label: String) =
        (h.views(c.get().window.decorView).single { it is TextView && it.text == label }.parent as ViewGroup)
            .getChildAt(1) as TextView

    private fun beside(c: ActivityController<MainActivity>, label: Int) = beside(c, h.string(label))

    @Test
    fun opensStartsTheServiceAndShowsUnpaired() {
        val main = open()
        assertEquals(ScannerService::class.java.name, shadowOf(h.app).nextStartedService.component!!.className)
        assertTrue(shown(main).contains(h.string(R.string.main_unpaired)))
        assertTrue(shown(main).contains(h.string(R.string.main_reader_none)))
        assertTrue(shown(main).contains(h.string(R.string.version, BuildConfig.VERSION_NAME)))
    }

    @Test
    fun pairsAndUnpairsByHand() {
        ScanServer().use { server ->
            h.startService()
            val main = open()
            h.deliver()
            tap(main, h.string(R.string.main_pair_manual))
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            h.deliver()
            assertNull(h.store.load())

            tap(main, h.string(R.string.main_pair_manual))
            val pairing = ShadowAlertDialog.getLatestAlertDialog()
            h.views(pairing.window!!.decorView).filterIsInstance<EditText>().single().setText(server.pairingLink("pair-two"))
            pairing.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            h.deliver()
            h.await("the pairing") { h.store.load() }
            main.pause().resume()
            assertTrue(shown(main).contains(h.string(R.string.main_paired, "Kavárna U Mlýna")))
            tap(main, h.string(R.string.main_open_web))
            assertEquals(WebScannerActivity::class.java.name, shadowOf(h.app).nextStartedActivity.component!!.className)

            tap(main, h.string(R.string.main_unpair))
            h.deliver()
            assertTrue(shown(main).contains(h.string(R.string.main_unpaired)))
            assertEquals(h.string(R.string.service_unpaired), h.status())
            h.stopService()
        }
    }

    @Test
    fun showsChecksReaderAndDevices() {
        ShadowSettings.setCanDrawOverlays(false)
        shadowOf(h.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        shadowOf(h.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(h.app.packageName, true)
        h.attach(h.reader("/dev/bus/usb/001/003", 0x046d, 0xc31c, cdc = false))
        h.attach(h.reader("/dev/bus/usb/001/002", 0x0c2e, 0x0b61))
        val main = open()
        assertTrue(shown(main).contains(h.string(R.string.main_reader, "0c2e:0b61")))
        assertTrue(shown(main).contains("046d:c31c · " + h.string(R.string.usb_not_serial)))
        assertEquals(h.string(R.string.btn_use), beside(main, "0c2e:0b61").text)

        assertEquals(h.string(R.string.chk_ok), beside(main, R.string.chk_battery).text)
        beside(main, R.string.chk_overlay).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(h.app).nextStartedActivity.action)
        beside(main, R.string.chk_notifications).performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(h.app).nextStartedActivity.action)

        ShadowSettings.setCanDrawOverlays(true)
        main.pause().resume()
        assertEquals(h.string(R.string.chk_ok), beside(main, R.string.chk_overlay).text)
        assertEquals(h.string(R.string.chk_fix), beside(main, R.string.chk_notifications).text)
    }
}
