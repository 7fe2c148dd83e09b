package cz.jalnerix.scanner

/**
 * The cashier chose to redeem this customer's reward. Runs [redeem] inside [safely] with the
 * already-fetched [loyalty].
 */
internal suspend fun ScanProcessor.askRewardRedeem(api: JalnerixApi, loyalty: Preview.Loyalty) {
    // Same body as committedRedeem; both reach redeem with the given loyalty.
    safely { redeem(api, loyalty) }
}
