/*
 * Robolectric tests of the app's USB reader handling: asking permission, opening and closing
 * readers on attach and detach, choosing among several readers, and turning bytes from a reader
 * into result cards. Three custom shadows replace UsbManager, UsbDeviceConnection and UsbDevice.
 * The first two record into the companion lists and into per-connection fields, and the tests read
 * those records back. Bytes fed to a shadow connection act as scanned codes, and the ScanServer
 * stub answers the pairing and card requests that follow from them.
 */
package cz.jalnerix.scanner

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import stubs.scanserver.ScanServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbReaderTest.Usb::class, UsbReaderTest.Connection::class, UsbReaderTest.Device::class])
class UsbReaderTest {

    /** Records the devices opened and the permission requests, which Robolectric doesn't shadow. */
    @Implements(UsbManager::class)
    class Usb : ShadowUsbManager() {
        /**
         * Delegates to Robolectric's connection, then records it against the device, so
         * connection() can later find the shadow for that device.
         */
        @Implementation
        override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { opened += device to it }

        /**
         * Only records the request and sends no answer, so each test broadcasts the permission
         * result itself.
         */
        @Implementation
        fun requestPermission(device: UsbDevice, pi: PendingIntent) { asked += device }
    }

    /** Records control transfers and close. */
    @Implements(UsbDeviceConnection::class)
    class Connection : ShadowUsbDeviceConnection() {
        /**
         * One entry per control transfer in the form "requestType request value index bytes",
         * where bytes is null for a transfer without a buffer.
         */
        val controls = mutableListOf<String>()
        var closed = false

        @Implementation
        override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
            controls += "$requestType $request $value $index ${buffer?.take(length)}"
            // Reporting the full length as transferred counts as success, because a negative
            // result is what signals failure to the caller.
            return length
        }

        /**
         * Recorded so a test can check that detaching a reader closes its connection.
         */
        @Implementation
        fun close() { closed = true }
    }

    /** The device id that the system derives from the device's path, /dev/bus/usb/<bus>/<address>. */
    @Implements(UsbDevice::class)
    class Device {
        /**
         * Derives the id from the last two path parts, so /dev/bus/usb/001/002 gives 1*1000+2 =
         * 1002 and 001/003 gives 1003. Each attached test device therefore has its own id.
         */
        companion object {
            @JvmStatic @Implementation
            fun native_get_device_id(name: String): Int =
                name.split('/').takeLast(2).let { (bus, address) -> bus.toInt() * 1000 + address.toInt() }
        }
    }

    /**
     * The lists are kept at class level because Robolectric creates the shadow instances and they
     * cannot reach the test object. reset() clears them before each test.
     */
    companion object {
        val opened = mutableListOf<Pair<UsbDevice, UsbDeviceConnection>>()
        val asked = mutableListOf<UsbDevice>()
    }

    private val h = Harness()
    private val server = ScanServer()
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh server and reader.
     */
    private val reader = h.reader("/dev/bus/usb/001/002", 0x0c2e, 0x0b61)

    @Before fun reset() { opened.clear(); asked.clear() }

    @After fun stop() {
        h.stopService()
        server.close()
    }

    /**
     * Picks the most recent connection opened for d, so after a replug it gives the new
     * connection. It throws if d was never opened.
     */
    private fun connection(d: UsbDevice) = Shadow.extract<Connection>(opened.last { it.first == d }.second)

    /**
     * The shadow connection hands these bytes to whatever reads from it, as if the reader had
     * scanned the text.
     */
    private fun type(d: UsbDevice, text: String) = connection(d).writeIncomingData(text.toByteArray())

    /**
     * The server removes a pairing token once it is used, so "pair-one" can pair only once per
     * server.
     */
    private fun pair() = h.result(server.pairingLink("pair-one"))

    private fun detach(d: UsbDevice) {
        // The device is removed from the manager before the detach broadcast goes out, so a lookup
        // made on receiving it no longer finds the device.
        shadowOf(h.usb).removeUsbDevice(d)
        h.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d))
        h.idle()
    }

    private fun ready() = h.string(R.string.service_ready, "Kavárna U Mlýna")

    @Test
    fun readsCodesFromTheReader() {
        h.attach(reader)
        h.startService()
        // Request type 33 is a class request to an interface. 32 is SET_LINE_CODING. 34 is
        // SET_CONTROL_LINE_STATE, first with value 1 (DTR) and then with 3 (DTR and RTS).
        assertEquals(listOf("33 32 0 0 [-128, 37, 0, 0, 0, 0, 8]", "33 34 1 0 null", "33 34 3 0 null"),
            connection(reader).controls)

        val before = h.card()?.view
        // A pairing link typed with a CRLF terminator pairs the device, the same as opening the
        // link.
        type(reader, server.pairingLink("pair-one") + "\r\n")
        assertEquals(h.string(R.string.res_paired, "Kavárna U Mlýna"), h.nextCard(before).title)
        h.await("the ready state") { h.status().takeIf { it == ready() } }

        val paired = h.card()!!.view
        // A bare card serial without the "jalnerix:" prefix is enough, because the server's SERIAL
        // pattern makes the prefix optional.
        type(reader, "5a1e0001\r\n")
        val stamp = h.nextCard(paired)
        assertEquals(h.string(R.string.res_progress, "Jana Nováková", 4, 10), stamp.subtitle)

        // No terminator: handed on only after 120 ms of silence.
        type(reader, "c0de0001")
        Thread.sleep(1500) // Robolectric's pipe wakes its reader within a second
        h.idle()
        // The card is still the same one, so the unterminated code has not been passed on yet.
        assertTrue(h.card()!!.view === stamp.view)
        // Advancing the main looper clock by exactly 120 ms is what releases the pending code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120))
        assertEquals(h.string(R.string.res_coupon, "Sleva na dort"), h.nextCard(stamp.view).title)
    }

    @Test
    fun asksPermissionOnceThenOpens() {
        h.startService()
        pair()
        h.attach(reader, permitted = false)
        // The second attach while a request is pending must not ask again.
        h.attach(reader, permitted = false)
        assertEquals(listOf(reader), asked)
        assertEquals(h.string(R.string.service_no_permission), h.status())
        assertTrue(opened.isEmpty())

        // A refusal stands until the reader is plugged in anew.
        val answer = Intent(ScannerService.ACTION_USB_PERMISSION).setPackage(h.app.packageName)
        // The same Intent is reused, and putExtra replaces the earlier granted value.
        h.app.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        h.idle()
        assertEquals(1, asked.size)
        // Replugging clears the refusal, so the next attach asks once more.
        detach(reader)
        h.attach(reader, permitted = false)
        assertEquals(2, asked.size)

        h.usb.grantPermission(reader)
        h.app.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        h.idle()
        assertEquals(listOf(reader), opened.map { it.first })
        assertEquals(ready(), h.status())
    }

    @Test
    fun reopensAfterReplug() {
        h.startService()
        pair()
        h.attach(reader)
        val keyboard = h.reader("/dev/bus/usb/001/003", 0x046d, 0xc31c, cdc = false)
        h.attach(keyboard)
        // Detaching a device of another kind must leave the open reader and the ready status
        // untouched.
        detach(keyboard)
        assertEquals(ready(), h.status())
        assertEquals(false, connection(reader).closed)

        detach(reader)
        assertTrue(connection(reader).closed)
        assertEquals(h.string(R.string.service_no_reader), h.status())
        h.attach(reader)
        // The replugged reader gets a second connection rather than reusing the closed one.
        assertEquals(2, opened.size)
        assertEquals(ready(), h.status())
    }

    @Test
    fun choosesTheReader() {
        val second = h.reader("/dev/bus/usb/001/004", 0x1a86, 0x55d4)
        h.attach(reader)
        h.attach(second)
        h.startService()
        // With two readers and no stored preference, neither one is opened automatically.
        assertTrue(opened.isEmpty())

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        h.deliver()
        // The row whose text is the second reader's id has a Button as its second child, and that
        // button selects the reader.
        val id = h.views(main.window.decorView).single { (it as? TextView)?.text == SerialReader.idOf(second) }
        ((id.parent as ViewGroup).getChildAt(1) as Button).performClick()
        h.deliver()
        // The preference is stored as vendor and product id in lowercase hex, joined by a colon.
        assertEquals("1a86:55d4", h.store.preferredReader)
        assertEquals(listOf(second), opened.map { it.first })
    }

    @Test
    fun takesTheSingleCdcReaderBesideAnotherKind() {
        // A device without a CDC interface is ignored, so the one reader still counts as the only
        // choice.
        h.attach(h.reader("/dev/bus/usb/001/003", 0x046d, 0xc31c, cdc = false))
        h.attach(reader)
        h.startService()
        assertEquals(listOf(reader), opened.map { it.first })
    }

    @Test
    fun attachActivityStartsTheServiceAndFinishes() {
        val activity = Robolectric.buildActivity(UsbAttachActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(ScannerService::class.java.name, shadowOf(h.app).nextStartedService.component!!.className)
    }
}
