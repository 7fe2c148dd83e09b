package cz.jalnerix.scanner

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder

/**
 * Foreground service: keeps the serial port open, processes scans and flushes the offline queue.
 * Survives reader unplug/replug via USB attach/detach broadcasts.
 */
class ScannerService : Service() {
    companion object {
        const val ACTION_SCAN_TEXT = "cz.jalnerix.scanner.SCAN_TEXT"
        const val EXTRA_TEXT = "text"
        const val ACTION_USB_PERMISSION = "cz.jalnerix.scanner.USB_PERMISSION"

        /**
         * Set in onCreate after the receivers are registered and cleared first in onDestroy.
         * Volatile so other threads read the current value.
         */
        @Volatile var running = false
            private set

        /**
         * setClass forces this service as the target, so an intent built from only an action still
         * reaches it. startForegroundService needs startForeground soon after, and onCreate does
         * that.
         */
        fun start(context: Context, intent: Intent = Intent(context, ScannerService::class.java)) {
            context.startForegroundService(intent.setClass(context, ScannerService::class.java))
        }

        fun submitText(context: Context, text: String) {
            start(context, Intent(ACTION_SCAN_TEXT).putExtra(EXTRA_TEXT, text))
        }
    }

    private lateinit var store: DeviceStore
    private lateinit var usb: UsbManager
    private lateinit var queue: OfflineQueue
    private lateinit var processor: ScanProcessor
    private lateinit var reader: SerialReader

    /**
     * Vendor:product id of the device last prompted. Holding it stops connect() from prompting
     * again for that device while the dialog is open, and after a refusal until it is detached.
     */
    private var permissionAsked: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        usb = getSystemService(UsbManager::class.java)
        store = DeviceStore(this)
        queue = OfflineQueue(this)
        processor = ScanProcessor(this, store, queue, Feedback(this)) { updateNotification() }
        reader = SerialReader(usb, onCode = { processor.submit(it) }, onClosed = {
            updateNotification()
            // Port closed: try to reopen right away; if the reader is gone,
            // the USB-attach events below bring us back.
            connect()
        })
        startInForeground()

        // USB plug/unplug: survive reader replug and prompt the permission re-grant.
        val usbFilter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_USB_PERMISSION)
        }
        // The permission PendingIntent targets our package, so RECEIVER_NOT_EXPORTED works.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(usbEvents, usbFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(usbEvents, usbFilter)
        }

        // When the default network becomes available, retry queued scans immediately.
        getSystemService(ConnectivityManager::class.java)
            ?.registerDefaultNetworkCallback(network)

        running = true
        connect()
        processor.flushQueue()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // A null extra is ignored. Any other intent, including the null one from a sticky
            // restart, tries to reconnect.
            ACTION_SCAN_TEXT -> intent.getStringExtra(EXTRA_TEXT)?.let { processor.submit(it) }
            else -> connect()
        }
        updateNotification()
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        // Unregistering can throw if onCreate failed before registration, so errors are ignored.
        try { unregisterReceiver(usbEvents) } catch (_: Exception) {}
        try {
            getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(network)
        } catch (_: Exception) {}
        reader.close()
        processor.close()
        super.onDestroy()
    }

    private val network = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(n: Network) { processor.flushQueue() }
    }

    private fun connect() {
        // Returns at once when already open, so attach events and start requests can call this
        // freely.
        if (reader.isOpen) return
        val drivers = SerialReader.drivers(usb)
        val driver = SerialReader.pick(drivers, store.preferredReader)
        // No reader, or several non-CDC devices with no recorded preference: show that state and
        // wait for the next attach event.
        if (driver == null) { updateNotification(); return }

        val device = driver.device
        if (!usb.hasPermission(device)) {
            if (permissionAsked != SerialReader.idOf(device)) {
                permissionAsked = SerialReader.idOf(device)
                // Explicitly target our own package; usbEvents then resumes
                // via ACTION_USB_PERMISSION once the user answers.
                val pi = PendingIntent.getBroadcast(this, 0,
                    Intent(ACTION_USB_PERMISSION).setPackage(packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                usb.requestPermission(device, pi)
            }
            updateNotification()
            return
        }
        reader.open(driver)
        updateNotification()
    }

    // React to reader plug/unplug/permission events without restarting the service.
    private val usbEvents = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> connect()
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val d = intent.usbDevice() ?: return
                    // A refused device is asked again once it is plugged in anew.
                    if (permissionAsked == SerialReader.idOf(d)) permissionAsked = null
                    // Only the device that holds the port is closed. Detaching other USB devices
                    // changes nothing.
                    if (reader.device?.deviceId == d.deviceId) {
                        reader.close()
                        updateNotification()
                    }
                }
                ACTION_USB_PERMISSION -> {
                    // Cleared only when permission was granted. After a denial the marker stays, so
                    // connect() doesn't ask again for the same device until it is replugged.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) permissionAsked = null
                    connect()
                }
            }
        }
    }

    // --- notification ---

    private fun startInForeground() {
        val n = buildNotification()
        if (Build.VERSION.SDK_INT >= 29)
            // Id 1 is also used by updateNotification, so notify() replaces this foreground
            // notification.
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        else startForeground(1, n)
    }

    private fun updateNotification() {
        try {
            // If posting fails, the last shown notification stays.
            getSystemService(NotificationManager::class.java).notify(1, buildNotification())
        } catch (_: SecurityException) {}
    }

    private fun buildNotification(): Notification {
        val client = store.load()
        // Order matters: an unpaired device overrides reader state. A reader that is present but
        // not open is reported as lacking permission.
        val text = when {
            client == null -> getString(R.string.service_unpaired)
            reader.isOpen -> getString(R.string.service_ready, client.clientName ?: client.deviceName)
            SerialReader.drivers(usb).isNotEmpty() -> getString(R.string.service_no_permission)
            else -> getString(R.string.service_no_reader)
        }
        val queued = queue.size()
        val pi = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, "service")
            .setSmallIcon(R.drawable.ic_stat_scan)
            .setContentTitle(getString(R.string.service_title))
            .setContentText(if (queued > 0)
                "$text · " + resources.getQuantityString(R.plurals.service_queue, queued, queued)
            else text)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }
}

/**
 * The typed getParcelableExtra exists only from API 33. Older versions fall back to the deprecated
 * untyped call.
 */
fun Intent.usbDevice(): UsbDevice? =
    if (Build.VERSION.SDK_INT >= 33)
        getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
    else @Suppress("DEPRECATION") getParcelableExtra(UsbManager.EXTRA_DEVICE)
