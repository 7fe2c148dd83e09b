/*
 * Turns bytes from a USB serial barcode reader into trimmed text codes delivered on the main
 * looper. The companion helpers list the attached serial drivers, build vendor:product keys and
 * pick one driver. open() claims that driver's first port and starts a SerialInputOutputManager.
 * Its background callbacks fill a buffer that is guarded by synchronized blocks.
 */
package cz.jalnerix.scanner

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager
import java.io.ByteArrayOutputStream

/**
 * Reads a barcode reader through usb-serial-for-android at 9600 baud. We accumulate the
 * bytes between CR/LF and emit one complete code per read — plus a short idle flush so a code
 * that isn't CR/LF-terminated still gets submitted.
 */
class SerialReader(
    private val usb: UsbManager,
    private val onCode: (String) -> Unit,
    private val onClosed: () -> Unit,
) : SerialInputOutputManager.Listener {

    companion object {
        private const val TAG = "JalnerixSerial"
        private const val CR = '\r'.code.toByte()
        private const val LF = '\n'.code.toByte()
        private const val SILENCE_MS = 120L

        fun drivers(usb: UsbManager): List<UsbSerialDriver> =
            UsbSerialProber.getDefaultProber().findAllDrivers(usb)

        /**
         * Each id is padded to four lowercase hex digits, so vendor 4660 and product 22136 give
         * "1234:5678".
         */
        fun idOf(d: UsbDevice): String =
            "%04x:%04x".format(d.vendorId, d.productId)

        /** Choose a reader: the recorded one, else the single CDC device, else the only device. */
        fun pick(drivers: List<UsbSerialDriver>, preferred: String?): UsbSerialDriver? {
            if (preferred != null) drivers.firstOrNull { idOf(it.device) == preferred }?.let { return it }
            // Otherwise prefer a single CDC-ACM device.
            val acm = drivers.filterIsInstance<CdcAcmSerialDriver>()
            if (acm.size == 1) return acm[0]
            // With no preferred match and two CDC drivers among three, acm.size is 2 and
            // singleOrNull returns null, so nothing is picked.
            return drivers.singleOrNull()
        }
    }

    private var port: UsbSerialPort? = null
    private var io: SerialInputOutputManager? = null
    var device: UsbDevice? = null
        private set
    val isOpen: Boolean get() = port != null

    private val buf = ByteArrayOutputStream()
    private val main = Handler(Looper.getMainLooper())
    private val flushOnSilence = Runnable { emit() }

    fun open(driver: UsbSerialDriver): Boolean {
        // Closing first drops any earlier port, manager and buffered bytes before the new device
        // is claimed.
        close()
        val conn = usb.openDevice(driver.device) ?: return false
        val p = driver.ports.firstOrNull() ?: return false
        return try {
            p.open(conn)
            // A port that rejects these line settings is still used with its own defaults.
            try { p.setParameters(9600, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE) } catch (_: UnsupportedOperationException) {}
            // Assert DTR/RTS so the CDC device starts emitting.
            try { p.dtr = true; p.rts = true } catch (_: Exception) {}
            port = p
            device = driver.device
            io = SerialInputOutputManager(p, this).also { it.start() }
            true
        } catch (e: Exception) {
            Log.w(TAG, "open failed", e)
            try { p.close() } catch (_: Exception) {}
            false
        }
    }

    fun close() {
        // The listener is detached before stop, so late data or errors from the old port never
        // reach this object.
        io?.setListener(null)
        io?.stop()
        io = null
        try { port?.close() } catch (_: Exception) {}
        port = null
        device = null
        synchronized(buf) { buf.reset() }
    }

    // --- SerialInputOutputManager.Listener (called on a background thread) ---

    override fun onNewData(data: ByteArray) {
        // Every chunk cancels the pending flush, so it fires only SILENCE_MS after the last byte
        // arrives.
        main.removeCallbacks(flushOnSilence)
        for (b in data) {
            if (b == CR || b == LF) emit() else synchronized(buf) { buf.write(b.toInt()) }
        }
        if (synchronized(buf) { buf.size() } > 0) main.postDelayed(flushOnSilence, SILENCE_MS)
    }

    override fun onRunError(e: Exception) {
        Log.w(TAG, "serial closed", e)
        // Posting runs close() and onClosed on the main looper rather than on the I/O thread.
        main.post { close(); onClosed() }
    }

    private fun emit() {
        val code = synchronized(buf) {
            val s = buf.toString(Charsets.UTF_8.name()); buf.reset(); s
        }.trim()
        if (code.isNotEmpty()) main.post { onCode(code) }
    }
}
