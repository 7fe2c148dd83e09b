package cz.jalnerix.scanner

import org.junit.Assert.assertEquals
import org.junit.Test

class DecideTest {
    private fun loyalty(stamps: Int, unit: String = "stamp", nextVisitAt: String? = null) =
        Preview.Loyalty("s", "h", stamps, 5, "Káva", unit, nextVisitAt)

    private fun coupon(usable: Boolean, remainingCzk: Int? = null) =
        Preview.Coupon("s", "h", "Sleva", "−20 %", usable, !usable, if (usable) null else "Prošlý", remainingCzk)

    @Test
    fun decidesEachKindOfCard() {
        assertEquals(Decision.AutoStamp, Decide.from(loyalty(4)))
        assertEquals(Decision.AskReward("Káva"), Decide.from(loyalty(5)))
        assertEquals(Decision.Cooldown, Decide.from(loyalty(5, "visit", "2026-12-16T10:00:00Z")))
        assertEquals(Decision.NeedsWebPoints, Decide.from(loyalty(9, "points", "2026-12-16T10:00:00Z")))
        assertEquals(Decision.AskCoupon("Sleva", "−20 %"), Decide.from(coupon(true)))
        assertEquals(Decision.NeedsWebGift, Decide.from(coupon(true, 350)))
        assertEquals(Decision.Rejected("Prošlý"), Decide.from(coupon(false, 350)))
        assertEquals(Decision.AutoCheckin, Decide.from(Preview.Event("s", "h", "Degustace", true, false, null)))
        assertEquals(Decision.Rejected(null), Decide.from(Preview.Event("s", "h", "Degustace", false, true, null)))
    }
}
