/*
 * Stand-in for the driver part of usb-serial-for-android (com.hoho.android.usbserial), which no
 * registry here serves. Only what SerialReader calls, for CDC-ACM devices alone, written over
 * android.hardware.usb: the prober finds devices with a CDC communication interface, the port
 * claims the CDC data interface, sets line coding and DTR/RTS by control transfers and reads its
 * bulk IN endpoint.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}

/** A CDC-ACM device: one serial port. */
class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(UsbSerialPort(device))
}

class UsbSerialProber {
    companion object {
        fun getDefaultProber() = UsbSerialProber()
    }

    /** Every attached device with a CDC communication interface. */
    fun findAllDrivers(usb: UsbManager): List<UsbSerialDriver> =
        usb.deviceList.values
            .filter { d -> d.interfaces().any { it.interfaceClass == UsbConstants.USB_CLASS_COMM } }
            .map { CdcAcmSerialDriver(it) }
}

private fun UsbDevice.interfaces() = (0 until interfaceCount).map { getInterface(it) }

/** The serial port of a CDC-ACM device. */
class UsbSerialPort(private val device: UsbDevice) {
    companion object {
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
        private const val CLASS_OUT = UsbConstants.USB_TYPE_CLASS or UsbConstants.USB_DIR_OUT or 0x01 // to interface
        private const val SET_LINE_CODING = 0x20
        private const val SET_CONTROL_LINE_STATE = 0x22
    }

    private var conn: UsbDeviceConnection? = null
    private lateinit var control: UsbInterface
    private lateinit var data: UsbInterface
    private lateinit var request: UsbRequest
    private lateinit var inBuffer: ByteBuffer

    var dtr = false
        set(value) { field = value; sendLineState() }
    var rts = false
        set(value) { field = value; sendLineState() }

    fun open(connection: UsbDeviceConnection) {
        val interfaces = device.interfaces()
        control = interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
            ?: throw IOException("no CDC control interface")
        data = interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
            ?: throw IOException("no CDC data interface")
        if (!connection.claimInterface(data, true)) throw IOException("could not claim the data interface")
        val bulk = (0 until data.endpointCount).map { data.getEndpoint(it) }
            .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
        val input: UsbEndpoint = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
            ?: throw IOException("no bulk IN endpoint")
        bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: throw IOException("no bulk OUT endpoint")
        // One request reads the IN endpoint, a packet at a time.
        request = UsbRequest()
        if (!request.initialize(connection, input)) throw IOException("could not open the bulk IN endpoint")
        inBuffer = ByteBuffer.allocate(input.maxPacketSize)
        conn = connection
    }

    /** Sends SET_LINE_CODING: the baud rate, then stop bits, parity and data bits. */
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        val stop = when (stopBits) { STOPBITS_1 -> 0; else -> throw UnsupportedOperationException("stop bits $stopBits") }
        val coding = ByteBuffer.allocate(7).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .putInt(baudRate).put(stop.toByte()).put(parity.toByte()).put(dataBits.toByte()).array()
        control(SET_LINE_CODING, 0, coding)
    }

    /** Reads one packet into [dest]; returns the count of bytes read. */
    fun read(dest: ByteArray): Int {
        inBuffer.clear()
        if (!request.queue(inBuffer) || conn?.requestWait() !== request) throw IOException("read failed")
        val n = inBuffer.position()
        inBuffer.flip().get(dest, 0, n)
        return n
    }

    fun close() {
        val c = conn ?: return
        conn = null
        request.close()
        c.releaseInterface(data)
        c.close()
    }

    private fun sendLineState() = control(SET_CONTROL_LINE_STATE, (if (dtr) 1 else 0) or (if (rts) 2 else 0), null)

    private fun control(request: Int, value: Int, body: ByteArray?) {
        val c = conn ?: throw IOException("port not open")
        if (c.controlTransfer(CLASS_OUT, request, value, control.id, body, body?.size ?: 0, 5000) < 0)
            throw IOException("control transfer $request failed")
    }
}
