package cz.jalnerix.scanner

/**
 * Facade entry point for a raw scanned barcode; hands it on to [ScanProcessor.handle].
 */
internal suspend fun ScanProcessor.handleRaw(raw: String) {
    // Called directly, not inside safely as the ask, card and committed entry points are.
    handle(raw)
}
