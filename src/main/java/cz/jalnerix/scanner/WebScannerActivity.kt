/*
 * Loads the stored pairing and leaves at once if there is none. Otherwise it sets the cookie,
 * configures a WebView and loads /scan. Camera access takes three steps: the page asks,
 * onPermissionRequest either grants it or parks it in pendingPermission and prompts the user, and
 * onRequestPermissionsResult resolves the parked request. Back presses from both the newer
 * dispatcher and onBackPressed go through goBack.
 */
package cz.jalnerix.scanner

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Single-WebView Scanner mode: hosts the paired server's `/scan` page. The scanner token is
 * injected as an `httpOnly` `jalnerix_scanner` cookie before the page loads.
 *
 * Navigation is locked to the paired host. The page's camera requests are bridged to a
 * runtime-granted CAMERA permission via [WebChromeClient.onPermissionRequest].
 */
class WebScannerActivity : Activity() {

    private lateinit var web: WebView
    /**
     * Holds at most one page request awaiting the system dialog, and a newer request replaces an
     * older one.
     */
    private var pendingPermission: PermissionRequest? = null

    companion object {
        /**
         * onRequestPermissionsResult does not check this code, only whether a request is pending.
         */
        private const val REQ_CAMERA = 7

        fun start(context: Context) {
            // FLAG_ACTIVITY_NEW_TASK lets start be called from a non-Activity context.
            context.startActivity(
                Intent(context, WebScannerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pairing = DeviceStore(this).load()
        if (pairing == null) {
            // Not paired yet.
            finish()
            return
        }
        // Only the host is compared later, so scheme and port play no part in the lock.
        val host = Uri.parse(pairing.baseUrl).host

        // Inject the scanner token as an httpOnly cookie BEFORE the first load.
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        cookies.setCookie(
            pairing.baseUrl,
            "jalnerix_scanner=${pairing.token}; Path=/; Secure; HttpOnly; SameSite=Lax",
        )
        // Flushes the cookie to persistent storage before the first page request.
        cookies.flush()

        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Media playback may start without a user gesture.
        web.settings.mediaPlaybackRequiresUserGesture = false
        // Navigation lock: only the paired host loads in-WebView, other links open externally.
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning false lets the WebView load the page itself. A link to another path on
                // the same host stays, while one to any other host is handed to an external app;
                // with no app to open it, the link does nothing.
                if (request.url.host == host) return false
                try { startActivity(Intent(Intent.ACTION_VIEW, request.url)) } catch (_: ActivityNotFoundException) {}
                return true
            }
        }
        // Bridge the page's camera request to the runtime CAMERA permission.
        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Requests from any other origin host are denied without prompting the user.
                if (Uri.parse(request.origin.toString()).host != host) {
                    request.deny()
                    return
                }
                val granted = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    // Only video capture is granted, even if the page also asked for other
                    // resources.
                    request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                } else {
                    pendingPermission = request
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
                }
            }
        }
        setContentView(web)

        // On API 33 and newer the back dispatcher is used, while older versions rely on
        // onBackPressed below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) { goBack() }
        }

        // Loaded last, so the first request carries the cookie and already falls under both
        // clients.
        web.loadUrl("${pairing.baseUrl}/scan")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val pending = pendingPermission ?: return
        pendingPermission = null
        // An empty grantResults array, as from a cancelled dialog, is treated as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            pending.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        } else {
            pending.deny()
        }
    }

    private fun goBack() {
        // Steps back through WebView history first. With no history, or if onCreate returned
        // before creating the WebView, the activity finishes.
        if (::web.isInitialized && web.canGoBack()) web.goBack() else finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = goBack()
}
