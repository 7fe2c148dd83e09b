package cz.jalnerix.scanner

import android.app.Notification
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    private val h = Harness()
    private val feedback = Feedback(h.app)

    /** Advances the clock; Robolectric's frames move it on by a few more milliseconds. */
    private fun waitFor(ms: Long) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        h.idle()
    }

    @Test
    fun showsOverlayCards() {
        var pressed = 0
        feedback.show("Razítko", "Jana: 4 / 10", R.color.ok, Feedback.Tone.OK)
        h.idle()
        val first = h.card()!!
        assertEquals("Razítko" to "Jana: 4 / 10", first.title to first.subtitle)
        waitFor(3400)
        assertTrue(h.card()!!.view === first.view)
        waitFor(100)
        assertNull(h.card())

        feedback.show("Odměna", null, R.color.reward, Feedback.Tone.REWARD, listOf(Feedback.Action("Uplatnit", primary = true) { pressed++ }))
        h.idle()
        waitFor(19_900)
        assertEquals(listOf("Uplatnit"), h.card()!!.labels)
        waitFor(100)
        assertNull(h.card())

        feedback.show("Starší", null, R.color.dark, Feedback.Tone.OK, listOf(Feedback.Action("Zavřít") {}))
        feedback.show("Kupón", "Sleva", R.color.reward, Feedback.Tone.REWARD, listOf(Feedback.Action("Použít") { pressed++ }))
        h.idle()
        val card = h.card()!!
        assertEquals("Kupón", card.title)
        card.press("Použít")
        h.idle()
        assertEquals(1, pressed)
        assertNull(h.card())
    }

    @Test
    fun fallsBackToANotification() {
        ShadowSettings.setCanDrawOverlays(false)
        feedback.show("Chyba sítě", "Zkuste znovu", R.color.error, Feedback.Tone.ERROR)
        h.idle()
        assertNull(h.card())
        val n = h.notification(2)!!
        assertEquals("scans", n.channelId)
        assertEquals("Chyba sítě", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Zkuste znovu", n.extras.getString(Notification.EXTRA_TEXT))
    }
}
