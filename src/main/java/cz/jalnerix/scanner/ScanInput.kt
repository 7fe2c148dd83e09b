package cz.jalnerix.scanner

/** What a scanned or pasted string turned out to be. */
sealed interface ScanInput {
    /** A card code: the raw text and the serial it refers to. */
    data class Card(val raw: String, val serial: String) : ScanInput

    /** A pairing link: the installation's base URL and the pairing token. */
    data class Pairing(val baseUrl: String, val token: String) : ScanInput

    /**
     * A pairing link addressing an installation this build is not allowed to
     * talk to. Carries only the host.
     */
    data class ForeignPairing(val host: String) : ScanInput

    /** Anything else, kept as raw text. */
    data class Unknown(val raw: String) : ScanInput
}
