/*
 * Loads a Bible chapter's verses from a network proxy on demand and keeps them in
 * Compose-observable maps, so the UI recomposes when results arrive. verses() returns cached text
 * or null and starts a fetch on the main-thread scope unless one is already running. fetch() pulls
 * the chapter in consecutive verse ranges on the IO dispatcher. It then stores either the list in
 * cache or a message in failed, and always clears the loading flag.
 */
package app.elvarix.chadao

import androidx.compose.runtime.mutableStateMapOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 在线圣经：按章拉取，用内存缓存。
 */
class OnlineBible(private val catalog: BibleCatalog) {

    private val cache = mutableStateMapOf<String, List<String>>()     // key -> 一章的经文
    private val loading = mutableStateMapOf<String, Boolean>()
    val failed = mutableStateMapOf<String, String>()                  // key -> 最近一次失败的原因
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 没取回来前返回 null；同一章正在拉时不会重复拉，用 key 去重。 */
    fun verses(vid: String, book: String, chapter: Int, verseCount: Int): List<String>? {
        val k = key(vid, book, chapter)
        cache[k]?.let { return it }
        // A verseCount of zero or less never starts a fetch, so that chapter keeps returning null.
        if (verseCount <= 0 || loading[k] == true) return null
        // This is set before launching, so a repeat call before the fetch ends sees it and does
        // not start a duplicate request.
        loading[k] = true
        scope.launch { fetch(vid, book, chapter, verseCount, k) }
        return null
    }

    /** 这一章是否正在等网络。失败的原因看 failed。 */
    fun isLoading(vid: String, book: String, ch: Int) = loading[key(vid, book, ch)] == true

    private suspend fun fetch(vid: String, book: String, chapter: Int, verseCount: Int, k: String) {
        val result = ArrayList<String>()
        try {
            // 每次最多取 maxSpan 节，分段拼。
            var from = 1
            while (from <= verseCount) {
                // With maxSpan 50 and verseCount 120, the ranges are 1–50, 51–100 and 101–120.
                val to = minOf(from + catalog.maxSpan - 1, verseCount)
                val url = "${catalog.proxy}/v1/verses?v=${enc(vid)}&book=${enc(book)}&ch=$chapter&from=$from&to=$to"

                val body = withContext(Dispatchers.IO) {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 15_000
                    conn.readTimeout = 30_000
                    try {
                        if (conn.responseCode != 200) null
                        else conn.inputStream.bufferedReader().use { it.readText() }
                    } finally {
                        conn.disconnect()
                    }
                }
                // A non-200 status abandons the whole chapter and drops verses already gathered;
                // finally still clears loading.
                if (body == null) { failed[k] = tr("取不到经文，稍后再试"); return }

                val chunk = runCatching { json.decodeFromString<Chunk>(body) }.getOrElse {
                    failed[k] = tr("返回的内容看不懂"); return
                }
                result += chunk.verses
                // A short chunk means there are no more verses, so the loop stops even if
                // verseCount was larger.
                if (chunk.verses.size < to - from + 1) break   // 这一章到此为止
                from = to + 1
            }
            if (result.isNotEmpty()) {
                failed.remove(k)
                cache[k] = result
            } else {
                failed[k] = tr("这一章没有内容")
            }
        } catch (e: Exception) {
            // 取数时出错，按网络问题提示。
            failed[k] = tr("网络不通，稍后再试")
        } finally {
            // Resetting to false lets a later verses() call retry a chapter that failed.
            loading[k] = false
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    companion object {
        fun key(vid: String, book: String, ch: Int) = "$vid|$book|$ch"
    }
}
