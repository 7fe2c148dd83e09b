package cz.jalnerix.scanner

/**
 * The cashier chose to collect points on this card. Runs [commit] inside [safely].
 */
internal suspend fun ScanProcessor.askRewardCommit(api: JalnerixApi, loyalty: Preview.Loyalty) {
    // The api and loyalty pass to commit unchanged; safely wraps only this call.
    safely { commit(api, loyalty) }
}
