package cz.jalnerix.scanner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val h = Harness()

    @Test
    fun opensStartsTheServiceAndShowsUnpaired() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ScannerService::class.java.name, shadowOf(h.app).nextStartedService.component!!.className)
        val shown = h.texts(activity.window.decorView)
        assertTrue(shown.toString(), shown.contains(h.string(R.string.main_unpaired)))
        assertTrue(shown.contains(h.string(R.string.main_reader_none)))
        assertTrue(shown.contains(h.string(R.string.version, BuildConfig.VERSION_NAME)))
    }
}
