package cz.jalnerix.scanner

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * Queue of scans awaiting upload. Persisted as a JSON array string in a
 * single SharedPreferences entry.
 */
class OfflineQueue(context: Context) {

    data class Item(val requestId: String, val serial: String, val at: Long)

    private val prefs = context.getSharedPreferences("offline_queue", Context.MODE_PRIVATE)

    companion object {
        /**
         * Soft dedup window: a serial already queued within this span is
         * a repeat, suppressed rather than queued twice.
         */
        const val DUPLICATE_WINDOW_MS = 30_000L

        /** Seven days in milliseconds. */
        const val MAX_AGE_MS = 604_800_000L

        private const val KEY = "items"
    }

    @Synchronized
    fun all(): List<Item> {
        // Missing or unparseable data reads as an empty queue instead of throwing.
        val s = prefs.getString(KEY, null) ?: return emptyList()
        return try {
            val a = JSONArray(s)
            (0 until a.length()).mapNotNull { i ->
                a.optJSONObject(i)?.let {
                    // Absent fields read as "" or 0, and the filter drops entries lacking a
                    // requestId or serial.
                    Item(it.optString("requestId"), it.optString("serial"), it.optLong("at"))
                }
            }.filter { it.requestId.isNotEmpty() && it.serial.isNotEmpty() }
        } catch (_: Exception) { emptyList() }
    }

    @Synchronized
    fun add(item: Item) {
        // Example: a serial queued at 10_000 makes a repeat at 35_000 (gap 25_000) a duplicate,
        // while one at 40_000 (gap 30_000) is queued.
        val current = all()
        // Soft-dedup: same serial already queued within the window →
        // drop this one. Past the window it re-queues.
        if (current.any { it.serial == item.serial && item.at - it.at < DUPLICATE_WINDOW_MS }) return
        write(current + item)
    }

    @Synchronized
    fun remove(requestId: String) {
        write(all().filter { it.requestId != requestId })
    }

    fun size() = all().size

    private fun write(items: List<Item>) {
        val a = JSONArray()
        items.forEach {
            a.put(JSONObject().put("requestId", it.requestId).put("serial", it.serial).put("at", it.at))
        }
        // apply() persists asynchronously, but later reads already see the new list.
        prefs.edit().putString(KEY, a.toString()).apply()
    }
}
