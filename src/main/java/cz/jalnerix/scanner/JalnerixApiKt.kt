package cz.jalnerix.scanner

import org.json.JSONObject

/** Returns the string value of [key], or null when the key is absent, null-valued or empty. */
fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null
