/*
 * Stand-in for usb-serial-for-android's SerialInputOutputManager (see driver/UsbSerial.kt): reads
 * the port on its own thread, hands each chunk to onNewData and a failure to onRunError, and ends
 * on stop().
 */
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort

class SerialInputOutputManager(private val port: UsbSerialPort, @Volatile private var listener: Listener?) {

    interface Listener {
        fun onNewData(data: ByteArray)
        fun onRunError(e: Exception)
    }

    @Volatile private var running = false
    private var thread: Thread? = null

    fun setListener(listener: Listener?) { this.listener = listener }

    fun start() {
        running = true
        thread = Thread({
            val buf = ByteArray(4096)
            try {
                while (running) {
                    val n = port.read(buf)
                    if (n > 0) listener?.onNewData(buf.copyOf(n))
                }
            } catch (e: Exception) {
                if (running) listener?.onRunError(e)
            }
        }, "usb-serial-io").apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        thread?.interrupt()
    }
}
