/*
 * Models scan results as a closed set of three data classes sharing serial and holderName, so a
 * when over Preview can cover every case without an else branch.
 */
package cz.jalnerix.scanner

/**
 * Decoded scan preview — what a loyalty/coupon/event scan shows on the
 * verdict screen.
 */
sealed interface Preview {
    val serial: String
    val holderName: String

    /**
     * No check here ties currentStamps to goal; both are any Int.
     */
    data class Loyalty(
        override val serial: String,
        override val holderName: String,
        val currentStamps: Int,
        val goal: Int,
        val rewardText: String?,
        val unit: String,
        val nextVisitAt: String?,
    ) : Preview

    /**
     * usable and alreadyRedeemed are separate flags, each settable independently.
     */
    data class Coupon(
        override val serial: String,
        override val holderName: String,
        val title: String,
        val discountText: String?,
        val usable: Boolean,
        val alreadyRedeemed: Boolean,
        val unusableReason: String?,
        val remainingCzk: Int?,
    ) : Preview

    data class Event(
        override val serial: String,
        override val holderName: String,
        val eventName: String,
        val usable: Boolean,
        val alreadyCheckedIn: Boolean,
        val unusableReason: String?,
    ) : Preview
}
