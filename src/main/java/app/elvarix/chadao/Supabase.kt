/*
 * Sends one blocking HTTP call to BASE plus path and returns the status with the body text. The
 * call carries a JSON content type, an optional bearer token and any extra headers. Any exception
 * is turned into the default pair by getOrDefault.
 */
package app.elvarix.chadao

import java.net.HttpURLConnection
import java.net.URL

/** The project's Supabase server: a JSON request answered as (HTTP status, body); status 0 = no answer. */
object Supabase {
    const val BASE = "https://your-project.supabase.example"

    fun request(
        path: String, method: String = "GET", body: String? = null,
        bearer: String? = null, headers: Map<String, String> = emptyMap(),
    ): Pair<Int, String> = runCatching {
        val c = URL(BASE + path).openConnection() as HttpURLConnection
        c.requestMethod = method; c.connectTimeout = 15_000; c.readTimeout = 30_000
        c.setRequestProperty("Content-Type", "application/json")
        bearer?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        // Extra headers are set after the defaults, so a header with the same name replaces
        // Content-Type or Authorization.
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        try {
            val code = c.responseCode
            // A status of 400 or above reads the error stream; a missing stream gives an empty
            // body.
            code to ((if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: "")
        } finally { c.disconnect() }
    }.getOrDefault(0 to "")
}
