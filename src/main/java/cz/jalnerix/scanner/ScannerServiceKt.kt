@file:JvmName("ScannerServiceKt")

package cz.jalnerix.scanner

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

/**
 * The typed getParcelableExtra exists only from API 33. Older versions fall back to the deprecated
 * untyped call.
 */
fun Intent.usbDevice(): UsbDevice? =
    if (Build.VERSION.SDK_INT >= 33)
        getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
    else @Suppress("DEPRECATION") getParcelableExtra(UsbManager.EXTRA_DEVICE)
