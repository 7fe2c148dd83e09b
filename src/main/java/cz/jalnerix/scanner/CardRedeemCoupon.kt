package cz.jalnerix.scanner

/**
 * Virtual-card coupon redeem; runs [redeemCoupon] inside [safely].
 */
internal suspend fun ScanProcessor.cardRedeemCoupon(api: JalnerixApi, preview: Preview) {
    // Takes the whole preview, not a Preview.Loyalty as the other redeem entry points do.
    safely { redeemCoupon(api, preview) }
}
