package cz.jalnerix.scanner

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.scanserver.ScanServer

@RunWith(RobolectricTestRunner::class)
class ScansTest {
    private val h = Harness()
    private lateinit var server: ScanServer

    @Before fun start() {
        server = ScanServer()
        h.startService()
    }

    @After fun stop() {
        h.stopService()
        server.close()
    }

    private fun pair() = h.result(server.pairingLink("pair-one"))

    @Test
    fun pairsByLink() {
        assertEquals(h.string(R.string.res_paired, "Kavárna U Mlýna"), pair().title)
        val pairing = h.store.load()!!
        assertTrue(pairing.token in server.devices)
        assertEquals("Kavárna U Mlýna", pairing.clientName)
        assertEquals(h.string(R.string.service_no_reader), h.status())

        val foreign = h.result("https://evil.example/scan/pair?token=pair-two")
        assertEquals(h.string(R.string.err_foreign_pairing, "evil.example"), foreign.subtitle)
        assertEquals("Párovací kód je neplatný nebo použitý", h.result(server.pairingLink("pair-one")).subtitle)
    }

    @Test
    fun stampsAndVisits() {
        pair()
        val stamp = h.result("jalnerix:5A1E0001")
        assertEquals(h.string(R.string.res_stamp), stamp.title)
        assertEquals(h.string(R.string.res_progress, "Jana Nováková", 4, 10), stamp.subtitle)
        assertEquals(h.string(R.string.res_visit), h.result("5a1e0002").title)
        assertEquals(h.string(R.string.res_stamp), h.result("jalnerix:5a1e0001").title)
        assertEquals(h.string(R.string.res_cooldown), h.result("5a1e0002").title)
        // The same code again within 3 s is ignored.
        val last = h.card()!!.view
        h.scan("5a1e0002")
        Thread.sleep(500)
        h.idle()
        assertTrue(h.card()!!.view === last)
    }

    @Test
    fun rewards() {
        pair()
        assertEquals(h.string(R.string.res_reward_earned), h.result("5a1e0003").title)
        val ready = h.result("5a1e0004")
        assertEquals(h.string(R.string.res_reward_ready), ready.title)
        assertEquals(h.string(R.string.res_reward_ready_sub, "Karel Dvořák", ": Káva zdarma"), ready.subtitle)
        assertEquals(h.string(R.string.res_reward_redeemed), h.press(h.string(R.string.btn_redeem)).title)

        val choice = h.result("5a1e0005")
        assertEquals(listOf(h.string(R.string.btn_stamp), h.string(R.string.btn_redeem)), choice.labels)
        val stamped = h.press(h.string(R.string.btn_stamp))
        assertEquals(h.string(R.string.res_reward_ready), stamped.title)
        h.result("5a1e0006")
        val redeemed = h.press(h.string(R.string.btn_redeem))
        assertEquals(h.string(R.string.res_reward_redeemed), redeemed.title)
        assertEquals(h.string(R.string.res_progress, "Tomáš Beneš", 1, 5), redeemed.subtitle)
    }

    @Test
    fun coupons() {
        pair()
        val coupon = h.result("c0de0001")
        assertEquals(h.string(R.string.res_coupon, "Sleva na dort"), coupon.title)
        val used = h.press(h.string(R.string.btn_use_coupon))
        assertEquals(h.string(R.string.res_coupon_redeemed), used.title)
        assertEquals("Sleva na dort", used.subtitle)
        assertEquals(h.string(R.string.res_coupon_used), h.result("c0de0002").title)
        assertEquals(h.string(R.string.res_gift), h.result("c0de0003").title)
        assertEquals(h.string(R.string.res_points), h.result("5a1e0007").title)
        h.card()!!.press(h.string(R.string.btn_open))
        assertEquals(WebScannerActivity::class.java.name, shadowOf(h.app).nextStartedActivity.component!!.className)
    }

    @Test
    fun eventTickets() {
        pair()
        val checkin = h.result("e7e70001")
        assertEquals(h.string(R.string.res_checkin), checkin.title)
        assertEquals("Vstupenka na stání · Karel Dvořák", checkin.subtitle)
        h.result("5a1e0001")
        assertEquals(h.string(R.string.res_ticket_used), h.result("e7e70001").title)
    }

    @Test
    fun errors() {
        assertEquals(h.string(R.string.res_unpaired), h.result("5a1e0001").title)
        pair()
        assertEquals(h.string(R.string.res_not_jalnerix), h.result("hello world").title)
        assertEquals(h.string(R.string.res_not_jalnerix), h.result("deadbeef00").title)
        server.androidPlan = false
        assertEquals(h.string(R.string.res_android_plan), h.result("5a1e0001").title)
        server.devices.clear()
        assertEquals(h.string(R.string.res_revoked), h.result("c0de0001").title)
        assertNull(h.store.load())
        assertEquals(h.string(R.string.service_unpaired), h.status())
    }

    @Test
    fun offlineQueue() {
        pair()
        h.result("5a1e0001")
        h.setOnline(false)
        assertEquals(h.string(R.string.res_queued), h.result("5a1e0004").title)
        val queued = h.app.resources.getQuantityString(R.plurals.service_queue, 1, 1)
        h.await("the queued count") { h.status().takeIf { it.endsWith(queued) } }
        h.result("deadbeef00") // unknown to the server: refused with a 4xx when sent
        val old = System.currentTimeMillis() - OfflineQueue.MAX_AGE_MS - 1000
        OfflineQueue(h.app).add(OfflineQueue.Item("old-request", "5a1e0001", old))
        val before = h.card()!!.view
        h.setOnline(true)
        val flushed = h.nextCard(before)
        assertEquals(h.string(R.string.queue_sent, 1) + h.string(R.string.queue_rejected, 2), flushed.title)
        assertEquals(0, OfflineQueue(h.app).size())
        // The queued stamp reached its card; the old one did not.
        assertEquals(h.string(R.string.res_reward_ready), h.result("5a1e0004").title)
        assertEquals(h.string(R.string.res_progress, "Jana Nováková", 5, 10), h.result("5a1e0001").subtitle)
    }
}
