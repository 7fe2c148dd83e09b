package cz.jalnerix.scanner

import java.net.URI
import java.net.URLDecoder

/** Interprets what a scanned payload refers to. */
object ScanCode {

    /** `jalnerix:<serial>` or `jalnerix;<serial>`, the serial being at least 8 hex digits or dashes. */
    private val PREFIXED = Regex("^jalnerix[:;]([0-9a-f-]{8,})$", RegexOption.IGNORE_CASE)

    private val PLAIN = Regex("^[0-9a-f-]{8,}$", RegexOption.IGNORE_CASE)

    /** Returns the serial when [raw] is a valid Jalnerix code, else null. */
    fun serialOf(raw: String): String? {
        val trimmed = raw.trim()
        return PREFIXED.matchEntire(trimmed)?.groupValues?.get(1)?.lowercase()
            ?: trimmed.takeIf(PLAIN::matches)?.lowercase()
    }

    /**
     * Interprets [raw]. Anything that is neither a card nor a pairing link is
     * [ScanInput.Unknown].
     */
    fun parse(raw: String, allowedHosts: Collection<String>): ScanInput {
        val trimmed = raw.trim()
        serialOf(trimmed)?.let { return ScanInput.Card(trimmed, it) }
        pairingOf(trimmed, allowedHosts)?.let { return it }
        return ScanInput.Unknown(trimmed)
    }

    private fun pairingOf(raw: String, allowedHosts: Collection<String>): ScanInput? {
        if (!raw.startsWith("http://", true) && !raw.startsWith("https://", true)) return null
        val uri = try {
            URI(raw)
        } catch (e: Exception) {
            return null
        }
        if (uri.path?.trimEnd('/') != "/scan/pair") return null

        val token = uri.rawQuery?.split('&')
            ?.map { it.split('=', limit = 2) }
            ?.firstOrNull { it[0] == "token" && it.size == 2 }
            ?.let { URLDecoder.decode(it[1], "UTF-8") }
            ?.takeIf(String::isNotBlank)
            ?: return null

        val host = uri.host?.lowercase() ?: return null
        if (!hostAllowed(host, allowedHosts)) return ScanInput.ForeignPairing(host)

        // Only https qualifies, except for localhost. The allowlist check runs first.
        val scheme = uri.scheme.lowercase()
        if (scheme != "https" && host != "localhost") return ScanInput.ForeignPairing(host)

        val port = if (uri.port > 0) ":${uri.port}" else ""
        return ScanInput.Pairing(baseUrl = "$scheme://$host$port", token = token)
    }

    /**
     * Whether [host] is one this build may send credentials to. Exact names and
     * `*.suffix` wildcards; an empty list allows nothing.
     */
    fun hostAllowed(host: String, allowedHosts: Collection<String>): Boolean =
        allowedHosts.isNotEmpty() && allowedHosts.any { pattern ->
            if (pattern.startsWith("*.")) {
                val suffix = pattern.substring(1)
                host.endsWith(suffix) && host.length > pattern.length - 1
            } else {
                host == pattern
            }
        }
}
