package cz.jalnerix.scanner

/**
 * Redeem offered after a commit; runs [redeem] inside [safely].
 */
internal suspend fun ScanProcessor.committedRedeem(api: JalnerixApi, loyalty: Preview.Loyalty) {
    // Same body as askRewardRedeem; both reach redeem with the given loyalty.
    safely { redeem(api, loyalty) }
}
