package cz.jalnerix.scanner

import android.app.Activity
import android.os.Bundle

/**
 * Makes sure the scanner service runs, then finishes.
 * The service owns the serial port; this activity does nothing about the barcode itself.
 */
class UsbAttachActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the service is already running, this only reaches onStartCommand, which calls
        // connect().
        ScannerService.start(this)
        finish()
    }
}
