package cz.jalnerix.scanner

/**
 * Drains the pending queue through [ScanProcessor.flush].
 */
internal suspend fun ScanProcessor.flushQueue() {
    // Called directly, without safely, unlike the ask, card and committed entry points.
    flush()
}
