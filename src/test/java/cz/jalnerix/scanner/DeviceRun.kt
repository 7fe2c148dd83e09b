/*
 * The app's start, run as a device would run it, inside Robolectric (not a test: the normal test
 * command skips it; the README gives the command). It starts the scan server's stand-in, launches
 * MainActivity, which starts ScannerService, attaches a stand-in CDC reader and types each line of
 * the codes file into it, printing what the app shows. `$BASE` in a line stands for the server's
 * base URL; a line `tap <label>` presses that button on the card shown.
 */
package cz.jalnerix.scanner

import android.app.Notification
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import stubs.scanserver.ScanServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbReaderTest.Usb::class, UsbReaderTest.Connection::class, UsbReaderTest.Device::class])
class DeviceRun {
    private val h = Harness()

    @Test
    fun run() {
        val codes = File(System.getProperty("codes") ?: error("name a codes file: -Dcodes=<file>")).readLines()
        ScanServer(File(System.getProperty("data") ?: "stubs/scan-server/data.json")).use { server ->
            val reader = h.reader("/dev/bus/usb/001/002", 0x0c2e, 0x0b61)
            h.attach(reader)
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            h.startService()
            println("== main screen\n" + h.texts(main.get().window.decorView).joinToString("\n"))
            val reading = Shadow.extract<UsbReaderTest.Connection>(UsbReaderTest.opened.last().second)
            for (line in codes.map { it.trim() }.filter { it.isNotEmpty() }) {
                val before = h.card()?.view
                val result = h.notification(2)?.`when`
                println("== $line")
                if (line.startsWith("tap ")) h.card()?.press(line.removePrefix("tap "))
                else reading.writeIncomingData((line.replace("\$BASE", server.baseUrl) + "\r\n").toByteArray())
                val answer = try {
                    h.await("an answer") { h.card()?.takeIf { it.view !== before } ?: h.notification(2)?.takeIf { it.`when` != result } }
                } catch (_: AssertionError) { null }
                when (answer) {
                    is Harness.Card -> println("card: ${answer.title} | ${answer.subtitle.orEmpty()} | ${answer.labels.joinToString(" / ")}")
                    is Notification -> println("notification: ${answer.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${answer.extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}")
                    else -> println("no answer")
                }
                Thread.sleep(200)
                h.idle()
                println("status: ${h.status()}")
            }
            h.stopService()
        }
    }
}
