package app.elvarix.chadao

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The page copy plus the app list. */
class SiblingAppsCatalog(
    val page: Map<String, Map<String, String>>,   // { key: { language: text }, ... }
    val apps: List<SiblingApp>,
) {
    companion object {
        private const val REMOTE =
            "https://media.sibling-catalog.example/sibling-apps/apps.json"

        /** Id of this app's own entry in the catalog. */
        const val SELF_ID = "chadao"

        internal fun cacheFile(ctx: Context): File = File(ctx.cacheDir, "sibling-apps.json")

        /** Parse, tolerating a malformed catalog; null on any failure. */
        fun parse(text: String): SiblingAppsCatalog? = runCatching {
            val root = JSONObject(text)
            fun stringMap(o: JSONObject?): Map<String, String> =
                o?.keys()?.asSequence()?.associateWith { o.getString(it) } ?: emptyMap()
            SiblingAppsCatalog(
                page = root.optJSONObject("page")?.let { p ->
                    p.keys().asSequence().associateWith { stringMap(p.optJSONObject(it)) }
                } ?: emptyMap(),
                apps = root.getJSONArray("apps").let { arr ->
                    (0 until arr.length()).map { i ->
                        val a = arr.getJSONObject(i)
                        SiblingApp(
                            id = a.getString("id"),
                            icon = a.optString("icon").ifBlank { null },
                            name = stringMap(a.optJSONObject("name")),
                            tagline = stringMap(a.optJSONObject("tagline")),
                            googlePlay = a.optString("googlePlay").ifBlank { null },
                            android = a.optString("android").ifBlank { null },
                            web = a.optString("web").ifBlank { null },
                        )
                    }
                },
            )
        }.getOrNull()

        /** Best text for the current language, falling back across the catalog's set. */
        fun pick(m: Map<String, String>?): String {
            val preferred = if (Lang.isEnglish) "en" else "zh-CN"
            // Example: in English with {"zh-CN": "X"}, "en" is missing, so this returns "X". A
            // null or empty map gives "".
            return m?.get(preferred) ?: m?.get("zh-CN") ?: m?.get("en") ?: m?.values?.firstOrNull().orEmpty()
        }

        /** Last known good catalog: previous remote fetch, else the asset baseline. */
        fun local(ctx: Context): SiblingAppsCatalog? {
            val cached = cacheFile(ctx).takeIf { it.exists() }?.readText()
            // A cached file that fails to parse falls through to the bundled asset instead of
            // returning null.
            if (cached != null) parse(cached)?.let { return it }
            val asset = runCatching {
                ctx.assets.open("sibling-apps.json").bufferedReader().use { it.readText() }
            }.getOrNull()
            return asset?.let { parse(it) }
        }

        /** Remote fetch — refreshes the on-device cache only when the catalog is
         *  valid, so a bad upload can't clobber a good one. Null on any failure. */
        suspend fun fetchRemote(ctx: Context): SiblingAppsCatalog? = withContext(Dispatchers.IO) {
            runCatching {
                val conn = (URL(REMOTE).openConnection() as HttpURLConnection).apply {
                    // This bypasses the HTTP cache, so a stale copy cannot be served as the fresh
                    // catalog.
                    connectTimeout = 8000; readTimeout = 8000; useCaches = false
                }
                try {
                    // A non-200 response returns null without touching the cache; the finally
                    // block still disconnects.
                    if (conn.responseCode != 200) return@withContext null
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    // The raw body is cached only after it parses, so local() can always re-parse
                    // a cached file, and a malformed upload leaves the previous cache in place.
                    parse(body)?.also { cacheFile(ctx).writeText(body) }
                } finally { conn.disconnect() }
            }.getOrNull()
        }
    }
}
