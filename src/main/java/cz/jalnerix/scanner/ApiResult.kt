package cz.jalnerix.scanner

import java.io.IOException
import org.json.JSONObject

/** Outcome of one scan API call, as [JalnerixApi] folds it. */
sealed class ApiResult {
    /** A 2xx status with a JSON object body. */
    data class Ok(val json: JSONObject) : ApiResult()

    /** Any other status, with the body's `code` and `error` fields when it had them. */
    data class Http(val status: Int, val code: String?, val error: String?, val json: JSONObject?) : ApiResult()

    /** The request did not get through. */
    data class Network(val e: IOException) : ApiResult()
}
