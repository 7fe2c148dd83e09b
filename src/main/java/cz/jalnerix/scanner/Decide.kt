package cz.jalnerix.scanner

/** What [ScanProcessor] does with a previewed card. */
sealed interface Decision {
    /** A loyalty card short of its goal: stamp it at once. */
    data object AutoStamp : Decision
    /** The reward is ready: the cashier chooses between a stamp and the reward. */
    data class AskReward(val rewardText: String?) : Decision
    /** A visit card inside its cooldown. */
    data object Cooldown : Decision
    /** A points card: points are typed on the web. */
    data object NeedsWebPoints : Decision
    /** A value voucher: the amount is typed on the web. */
    data object NeedsWebGift : Decision
    data class AskCoupon(val title: String, val discountText: String?) : Decision
    data object AutoCheckin : Decision
    data class Rejected(val reason: String?) : Decision
}

object Decide {
    fun from(preview: Preview): Decision = when (preview) {
        is Preview.Loyalty -> when {
            preview.unit == "points" -> Decision.NeedsWebPoints
            preview.nextVisitAt != null -> Decision.Cooldown
            preview.currentStamps >= preview.goal -> Decision.AskReward(preview.rewardText)
            else -> Decision.AutoStamp
        }
        is Preview.Coupon -> when {
            !preview.usable -> Decision.Rejected(preview.unusableReason)
            preview.remainingCzk != null -> Decision.NeedsWebGift
            else -> Decision.AskCoupon(preview.title, preview.discountText)
        }
        is Preview.Event ->
            if (preview.usable) Decision.AutoCheckin else Decision.Rejected(preview.unusableReason)
    }
}
