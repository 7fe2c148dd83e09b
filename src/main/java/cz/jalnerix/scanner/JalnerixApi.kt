/*
 * Wraps JSON-over-HTTP POST calls to the paired scan server. Each public method builds a small
 * JSON body and passes it with an endpoint path to post, which sends it with optional bearer auth
 * and folds the outcome into an ApiResult of Ok, Http or Network. The client holds only the base
 * URL and token, so one instance serves any number of calls. parsePreview then turns a response
 * body into one of three Preview kinds, filling missing fields with defaults.
 */
package cz.jalnerix.scanner

import android.os.Build
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Low-level scanner API client. All calls are blocking — run them off the main thread. */
class JalnerixApi(private val baseUrl: String, private val token: String?) {

    fun preview(code: String): ApiResult = post("/api/scan/preview", JSONObject().put("qr", code))

    /**
     * delta is sent as the signed integer given, and requestId is passed through unchanged.
     */
    fun commit(serial: String, delta: Int, requestId: String): ApiResult =
        post("/api/scan/commit", JSONObject().put("serial", serial).put("delta", delta).put("requestId", requestId))

    fun redeem(serial: String): ApiResult =
        post("/api/scan/redeem", JSONObject().put("serial", serial))

    fun redeemCoupon(serial: String): ApiResult =
        post("/api/scan/redeem-coupon", JSONObject().put("serial", serial))

    fun checkin(serial: String): ApiResult =
        post("/api/scan/checkin", JSONObject().put("serial", serial))

    /**
     * The client field is always "android", whatever device name is given.
     */
    fun pair(pairingToken: String, deviceName: String): ApiResult =
        post(
            "/api/scan/pair",
            JSONObject().put("token", pairingToken).put("name", deviceName).put("client", "android"),
        )

    /**
     * Any 2xx status whose body parses as a JSON object is Ok. A 2xx with an empty or non-object
     * body, or any other status, becomes Http with the status and any code/error fields. An
     * IOException from connect, write or read becomes Network, and other exceptions propagate.
     */
    private fun post(path: String, body: JSONObject): ApiResult {
        val conn = URL("$baseUrl$path").openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 6_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", USER_AGENT)
                // The Authorization header is added only when a token exists, as with pairing
                // before any token is held.
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
            }
            // Writing the body sends the request, and Kotlin's toByteArray encodes it as UTF-8.
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            // Error statuses read errorStream, which can be null. In that case raw is the empty
            // string, parsing fails and json stays null.
            val raw =
                (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = try {
                JSONObject(raw)
            } catch (_: Exception) {
                null
            }
            if (code in 200..299 && json != null) {
                ApiResult.Ok(json)
            } else {
                ApiResult.Http(
                    status = code,
                    code = json?.optStringOrNull("code"),
                    error = json?.optStringOrNull("error"),
                    json = json,
                )
            }
        } catch (e: IOException) {
            ApiResult.Network(e)
        } finally {
            // Runs on every path, after the result value has already been built.
            conn.disconnect()
        }
    }

    companion object {
        /**
         * Built once when the companion is initialised, from the device's OS release, manufacturer
         * and model.
         */
        val USER_AGENT =
            "JalnerixSkener/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"

        /** Parses a /api/scan response `json` into a Preview, or null when the kind is unknown or its details are missing. */
        fun parsePreview(j: JSONObject, defaultHolder: String = "Zákazník"): Preview? {
            // optString returns "" for an absent key, so serial can be empty rather than null.
            val serial = j.optString("serial")
            val holder = j.optString("holderName", defaultHolder)
            // An unknown kind, or a coupon or event kind without its nested object, yields null.
            // For example, {"kind":"coupon"} alone returns null. For loyalty, goal falls back to
            // 10 when absent.
            return when (j.optString("kind")) {
                "loyalty" -> Preview.Loyalty(
                    serial = serial,
                    holderName = holder,
                    currentStamps = j.optInt("currentStamps"),
                    goal = j.optInt("goal", 10),
                    rewardText = j.optStringOrNull("rewardText"),
                    unit = j.optString("loyaltyUnit", "stamp"),
                    nextVisitAt = j.optStringOrNull("nextVisitAt"),
                )
                "coupon" -> j.optJSONObject("coupon")?.let { c ->
                    Preview.Coupon(
                        serial = serial,
                        holderName = holder,
                        title = c.optString("title"),
                        discountText = c.optStringOrNull("discountText"),
                        usable = c.optBoolean("usable"),
                        alreadyRedeemed = c.optBoolean("alreadyRedeemed"),
                        unusableReason = c.optStringOrNull("unusableReason"),
                        remainingCzk = if (c.isNull("remainingCzk")) null else c.optInt("remainingCzk"),
                    )
                }
                "event" -> j.optJSONObject("event")?.let { ev ->
                    Preview.Event(
                        serial = serial,
                        holderName = holder,
                        eventName = ev.optString("name"),
                        usable = ev.optBoolean("usable"),
                        alreadyCheckedIn = ev.optBoolean("alreadyCheckedIn"),
                        unusableReason = ev.optStringOrNull("unusableReason"),
                    )
                }
                else -> null
            }
        }
    }
}

/** Returns the string value of [key], or null when the key is absent, null-valued or empty. */
fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null
