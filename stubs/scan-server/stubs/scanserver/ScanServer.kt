/*
 * Stand-in for the shop's loyalty web service, which can't be had here: the endpoints that
 * JalnerixApi calls, served over HTTPS on 127.0.0.1, each reply computed from state loaded from a
 * JSON data file (data.json beside this file). The certificate comes from the keystore that the
 * build makes for app.loyalty.example (system property tls.store, password changeit).
 */
package stubs.scanserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class ScanServer(data: File = File("stubs/scan-server/data.json")) : AutoCloseable {

    private class Card(val j: JSONObject) {
        val serial: String = j.getString("serial").lowercase()
        val kind: String = j.getString("kind")
        var count = j.optInt("count")
        var lastVisit: Instant? = null
        var used = j.optBoolean("used")
    }

    private val state = JSONObject(data.readText())
    private val clientName = state.getString("clientName")
    var androidPlan = state.optBoolean("androidPlan", true)
    private val pairingTokens = state.getJSONArray("pairingTokens").strings().toMutableSet()
    private val cards = state.getJSONArray("cards").let { a -> (0 until a.length()).map { Card(a.getJSONObject(it)) } }
        .associateBy { it.serial }
    /** Device tokens of paired devices. */
    val devices = mutableSetOf<String>()
    private val appliedRequests = mutableSetOf<String>()

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl get() = "https://app.loyalty.example:${server.address.port}"

    init {
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("tls.store")).inputStream().use { load(it, PASSWORD) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/api/scan/") { ex -> ex.use { respond(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    /** A pairing link for one of the data file's tokens. */
    fun pairingLink(token: String) = "$baseUrl/scan/pair?token=$token"

    private class Reply(val status: Int, val body: JSONObject)

    private fun ok(vararg pairs: Pair<String, Any?>) = Reply(200, json(*pairs))
    private fun fail(status: Int, code: String?, error: String, vararg more: Pair<String, Any?>) =
        Reply(status, json("code" to code, "error" to error, *more))

    private fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> if (v != null) put(k, v) } }

    @Synchronized
    private fun respond(ex: HttpExchange) {
        val body = JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" })
        val endpoint = ex.requestURI.path.removePrefix("/api/scan/")
        val reply = if (endpoint == "pair") pair(body) else {
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            when {
                token !in devices -> fail(401, "device_revoked", "Zařízení není spárováno")
                !androidPlan -> fail(403, "android_plan", "Tarif nezahrnuje Android")
                else -> serve(endpoint, body)
            }
        }
        val bytes = reply.body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun pair(body: JSONObject): Reply {
        if (!pairingTokens.remove(body.optString("token"))) return fail(400, "invalid_token", "Párovací kód je neplatný nebo použitý")
        val deviceToken = UUID.randomUUID().toString()
        devices += deviceToken
        return ok("deviceToken" to deviceToken, "clientName" to clientName, "name" to body.optString("name"))
    }

    private fun serve(endpoint: String, body: JSONObject): Reply {
        val serial = if (endpoint == "preview") SERIAL.matchEntire(body.optString("qr").trim())?.groupValues?.get(1)?.lowercase()
            else body.optString("serial")
        val card = cards[serial] ?: return fail(404, "not_jalnerix", "Neznámá karta")
        return when (endpoint) {
            "preview" -> preview(card)
            "commit" -> commit(card, body.optInt("delta"), body.optString("requestId"))
            "redeem" -> redeem(card)
            "redeem-coupon" ->
                if (card.kind == "coupon" && !card.used) { card.used = true; ok("couponTitle" to card.j.getString("title")) }
                else fail(409, null, "Kupón nelze použít")
            "checkin" ->
                if (card.kind == "event" && !card.used) { card.used = true; ok("ticketTypeName" to card.j.getString("ticketType")) }
                else fail(409, null, "Vstupenku nelze odbavit")
            else -> fail(404, null, "Neznámý požadavek")
        }
    }

    /** While a visit card is inside its cooldown, the time of its next allowed visit. */
    private fun nextVisit(card: Card): Instant? =
        card.lastVisit?.plusSeconds(60L * card.j.optInt("cooldownMinutes"))?.takeIf { Instant.now() < it }

    private fun preview(card: Card): Reply {
        val reply = ok("serial" to card.serial, "kind" to card.kind, "holderName" to card.j.optString("holderName", null))
        when (card.kind) {
            "loyalty" -> reply.body.put("currentStamps", card.count).put("goal", card.j.getInt("goal"))
                .put("rewardText", card.j.opt("rewardText")).put("loyaltyUnit", card.j.getString("unit"))
                .put("nextVisitAt", nextVisit(card)?.toString())
            "coupon" -> reply.body.put("coupon", json(
                "title" to card.j.getString("title"), "discountText" to card.j.opt("discountText"),
                "usable" to !card.used, "alreadyRedeemed" to card.used, "remainingCzk" to card.j.opt("remainingCzk"),
            ))
            "event" -> reply.body.put("event", json(
                "name" to card.j.getString("eventName"), "usable" to !card.used, "alreadyCheckedIn" to card.used,
            ))
        }
        return reply
    }

    private fun commit(card: Card, delta: Int, requestId: String): Reply {
        if (card.kind != "loyalty") return fail(409, null, "Karta nesbírá razítka")
        val goal = card.j.getInt("goal")
        val holder = "holderName" to card.j.optString("holderName", null)
        if (requestId in appliedRequests) return ok("duplicate" to true, "stampCount" to card.count, "goal" to goal, holder)
        nextVisit(card)?.let { return fail(409, null, "Příliš brzy", "nextVisitAt" to it.toString()) }
        appliedRequests += requestId
        if (card.j.getString("unit") == "visit") card.lastVisit = Instant.now()
        card.count += delta
        var earned = 0
        if (card.j.optBoolean("autoRewards")) { earned = card.count / goal; card.count %= goal }
        return ok("stampCount" to card.count, "goal" to goal, holder,
            if (card.j.optBoolean("autoRewards")) "rewardsEarned" to earned else "goalReached" to (card.count >= goal))
    }

    private fun redeem(card: Card): Reply {
        val goal = card.j.optInt("goal")
        if (card.kind != "loyalty" || card.count < goal) return fail(409, null, "Odměna ještě není k dispozici")
        card.count -= goal
        return ok("stampCount" to card.count, "goal" to goal)
    }

    private companion object {
        val PASSWORD = "changeit".toCharArray()
        /** A card code as the app reads it: `jalnerix:<serial>`, `jalnerix;<serial>` or the bare serial. */
        val SERIAL = Regex("^(?:jalnerix[:;])?([0-9a-f-]{8,})$", RegexOption.IGNORE_CASE)

        fun JSONArray.strings() = (0 until length()).map { getString(it) }
    }
}
