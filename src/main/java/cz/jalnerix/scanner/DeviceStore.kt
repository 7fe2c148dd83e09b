package cz.jalnerix.scanner

import android.content.Context

/**
 * The pairing with the scan server and a few device settings, kept in SharedPreferences as
 * [OfflineQueue] keeps its items.
 */
class DeviceStore(context: Context) {

    data class Pairing(val baseUrl: String, val token: String, val deviceName: String, val clientName: String?)

    private val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)

    /** The stored pairing, or null when this device is not paired. */
    fun load(): Pairing? {
        val baseUrl = prefs.getString("baseUrl", null) ?: return null
        val token = prefs.getString("token", null) ?: return null
        return Pairing(baseUrl, token, prefs.getString("deviceName", null).orEmpty(), prefs.getString("clientName", null))
    }

    fun save(pairing: Pairing) {
        prefs.edit()
            .putString("baseUrl", pairing.baseUrl)
            .putString("token", pairing.token)
            .putString("deviceName", pairing.deviceName)
            .putString("clientName", pairing.clientName)
            .apply()
    }

    /** Forgets the pairing. */
    fun clear() {
        prefs.edit().remove("baseUrl").remove("token").remove("deviceName").remove("clientName").apply()
    }

    /** Loyalty unit of the last online preview ("stamp", "visit", "points"). */
    var lastUnit: String?
        get() = prefs.getString("lastUnit", null)
        set(value) = prefs.edit().putString("lastUnit", value).apply()

    /** The reader chosen on the main screen, as [SerialReader.idOf] gives it. */
    var preferredReader: String?
        get() = prefs.getString("preferredReader", null)
        set(value) = prefs.edit().putString("preferredReader", value).apply()
}
