package cz.jalnerix.scanner

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Runs the app as the system would under Robolectric: creates ScannerService, hands it the intents
 * that the app starts it with, and reads what it shows (overlay card, notifications).
 */
class Harness {
    val app: Application = RuntimeEnvironment.getApplication()
    val store = DeviceStore(app)
    val usb: UsbManager = app.getSystemService(UsbManager::class.java)
    private var service: ScannerService? = null

    /** An overlay card as Feedback builds it: title, subtitle and buttons. */
    data class Card(val view: View, val title: String, val subtitle: String?, val buttons: List<Button>) {
        fun press(label: String) = buttons.first { it.text == label }.performClick()
        val labels get() = buttons.map { it.text.toString() }
    }

    init {
        ShadowSettings.setCanDrawOverlays(true)
        setOnline(true)
    }

    fun startService(): ScannerService =
        Robolectric.buildService(ScannerService::class.java).create().get().also { service = it; deliver() }

    /** Hands every start request of the app to the running service, as the system does. */
    fun deliver() {
        idle()
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className == ScannerService::class.java.name) service?.onStartCommand(intent, 0, 0)
        }
        idle()
    }

    fun stopService() { service?.onDestroy(); service = null }

    fun scan(code: String) { ScannerService.submitText(app, code); deliver() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun card(): Card? {
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        val view = wm.views.lastOrNull { it is LinearLayout } as? ViewGroup ?: return null
        val children = (0 until view.childCount).map { view.getChildAt(it) }
        val buttons = children.filterIsInstance<ViewGroup>().flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) as Button } }
        return Card(view, (children[0] as TextView).text.toString(), (children.getOrNull(1) as? TextView)?.text?.toString(), buttons)
    }

    /** Waits until [condition] holds, running the main looper meanwhile. */
    fun <T> await(what: String, condition: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            idle()
            condition()?.let { return it }
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
        throw AssertionError()
    }

    /** Scans [code] and waits for the new card it gives. */
    fun result(code: String): Card {
        val before = card()?.view
        scan(code)
        return nextCard(before)
    }

    fun nextCard(before: View? = card()?.view): Card = await("a new card") { card()?.takeIf { it.view !== before } }

    /** Presses [label] on the shown card and waits for the card that follows. */
    fun press(label: String): Card {
        val shown = card()!!
        shown.press(label)
        return nextCard(shown.view)
    }

    fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    /** The service notification's text. */
    fun status(): String = notification(1)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } }.orEmpty())

    fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    fun string(id: Int, vararg args: Any): String = app.getString(id, *args)

    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        if (online) shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
    }

    /** A stand-in barcode reader: CDC control interface, CDC data interface with bulk IN and OUT. */
    fun reader(name: String, vendor: Int, product: Int, cdc: Boolean = true): UsbDevice {
        val interfaces = if (cdc) arrayOf(
            UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1),
            UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
                // A packet of one byte, as Robolectric's UsbRequest fills its whole buffer before it returns.
                setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                    UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
            },
        ) else arrayOf(UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 1, 1))
        val config = UsbConfiguration(1, "config", 0x80, 50).apply { setInterfaces(interfaces) }
        return UsbDevice.Builder(name, vendor, product, 0, 0, 0, "Test", "Reader", "1.0", arrayOf(config), null,
            false, false, false, false, false).build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String) = name })
    }

    fun attach(device: UsbDevice, permitted: Boolean = true) {
        shadowOf(usb).addOrUpdateUsbDevice(device, permitted)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        idle()
    }
}
