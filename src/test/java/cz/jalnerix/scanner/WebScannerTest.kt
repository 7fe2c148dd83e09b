/*
 * Robolectric tests of WebScannerActivity, the in-app web view for the paired scan page. With no
 * stored pairing the activity finishes at once. open() saves a pairing and returns the activity
 * with its single WebView. The tests then check the loaded URL and the device-token cookie, which
 * links stay in the view and which go to other apps, back navigation, and how the page's camera
 * requests are answered.
 */
package cz.jalnerix.scanner

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebScannerTest {
    private val h = Harness()
    private val base = "https://app.loyalty.example:8443"

    /**
     * Records the page's answer: null while unanswered, the granted resources after grant, and an
     * empty list after deny. It asks for both video and audio.
     */
    private class Camera(private val from: String) : PermissionRequest() {
        var answer: List<String>? = null
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<out String>) { answer = resources.toList() }
        override fun deny() { answer = emptyList() }
    }

    /**
     * A main-frame GET with a user gesture, as produced by tapping a link.
     */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun finishesWhenUnpaired() {
        assertTrue(Robolectric.buildActivity(WebScannerActivity::class.java).setup().get().isFinishing)
    }

    private fun open(): Pair<WebScannerActivity, WebView> {
        // The saved pairing's base URL sets both the page that is loaded and the origin that
        // counts as the app's own.
        h.store.save(DeviceStore.Pairing(base, "device-token", "Skener", "Kavárna"))
        val activity = Robolectric.buildActivity(WebScannerActivity::class.java).setup().get()
        return activity to h.views(activity.window.decorView).filterIsInstance<WebView>().single()
    }

    @Test
    fun hostsThePairedScanPage() {
        val (activity, web) = open()
        val shadow = shadowOf(web)
        assertEquals("$base/scan", shadow.lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(base).contains("jalnerix_scanner=device-token"))

        // Returning false keeps a link on the paired origin inside the web view. Returning true
        // means the link was taken away from it.
        assertFalse(shadow.webViewClient.shouldOverrideUrlLoading(web, link("$base/scan/history")))
        // A link to another host is handed to an outside app through an activity whose data is the
        // URL.
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, link("https://elsewhere.example/")))
        assertEquals(Uri.parse("https://elsewhere.example/"), shadowOf(h.app).nextStartedActivity.data)
        // A link that no installed app opens is dropped.
        shadowOf(h.app).checkActivities(true)
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, link("mailto:shop@elsewhere.example")))

        // With two history entries the first back press goes back in the page. The second back
        // press, with no history left, finishes the activity.
        shadow.pushEntryToHistory("$base/scan")
        shadow.pushEntryToHistory("$base/scan/history")
        activity.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bridgesCameraRequests() {
        val video = listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // Each round opens a fresh activity. A denied system prompt must deny the page, and a
        // granted one must grant video only, not audio.
        for ((answer, expected) in listOf(PackageManager.PERMISSION_DENIED to emptyList(), PackageManager.PERMISSION_GRANTED to video)) {
            val (activity, web) = open()
            val request = Camera(base)
            shadowOf(web).webChromeClient.onPermissionRequest(request)
            assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            // The 7 passed here is the request code this test sends with the result.
            activity.onRequestPermissionsResult(7, arrayOf(Manifest.permission.CAMERA), intArrayOf(answer))
            assertEquals(expected, request.answer)
        }
        // Once the camera permission is already held, a request from the paired origin is granted
        // at once without a prompt.
        shadowOf(h.app).grantPermissions(Manifest.permission.CAMERA)
        val chrome = shadowOf(open().second).webChromeClient
        val granted = Camera(base)
        chrome.onPermissionRequest(granted)
        assertEquals(video, granted.answer)
        val foreign = Camera("https://elsewhere.example")
        // A request from a foreign origin is denied even while the camera permission is held.
        chrome.onPermissionRequest(foreign)
        assertEquals(emptyList<String>(), foreign.answer)
    }
}
