/*
 * Runs a cloud sync on the IO dispatcher. It reads the user's stored document, merges it into the
 * local UserData, then upserts the merged snapshot as that user's row. Progress and outcome are
 * exposed through the Compose-observable state and busy fields, and the time of the last
 * successful push is kept in shared preferences.
 */
package app.elvarix.chadao

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Sync orchestrator: pull the cloud snapshot → merge into [UserData] → push the
 * merged result back. Network failures surface as status text rather than
 * crashes; a cloud payload that can't be read stops the sync instead of pushing
 * over data we couldn't read.
 */
class Sync(private val ctx: Context) {
    var state by mutableStateOf("")
    var busy by mutableStateOf(false)

    private val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
    fun getLastSync(): Long = prefs.getLong("lastSyncAt", 0L)

    suspend fun sync(account: Account, user: UserData) {
      withContext(Dispatchers.IO) {
        // With no user id or no token, sync returns silently and leaves state and busy untouched.
        val uid = account.userId ?: return@withContext
        val tok = account.accessToken() ?: return@withContext
        busy = true; state = tr("正在同步…")

        // 1 · pull
        val (pullStatus, pullBody) = Supabase.request(
            "/rest/v1/chadao_sync_documents?select=blobs&user_id=eq.$uid", bearer = tok
        )
        // Auth rejections and a status of 0, which is reported as a network failure, both end the
        // sync before any merge or push.
        if (pullStatus == 401 || pullStatus == 403) { state = tr("登录已过期，请重新登录"); busy = false; return@withContext }
        if (pullStatus == 0) { state = tr("网络连接失败，请稍后再试。"); busy = false; return@withContext }

        // Decoding and merging both count as a failed pull.
        runCatching {
            // An empty result array or a row without userdata yields null rather than a failure.
            // The merge is then skipped and the local snapshot is pushed as-is, as happens on a
            // first sync.
            val first = Json.parseToJsonElement(pullBody).jsonArray.firstOrNull()?.jsonObject
                ?: return@runCatching null
            val userdata = first["blobs"]?.jsonObject?.get("userdata") ?: return@runCatching null
            val remote = CloudShape.decode(userdata)
            // The merge runs on the Main dispatcher and completes before the push below reads
            // user.snapshot().
            withContext(Dispatchers.Main) { user.merge(remote) }
        }.getOrElse { state = tr("云端数据读不懂，已暂停同步"); busy = false; return@withContext }

        // 2 · push the merged state back up
        val body = buildJsonObject {
            put("user_id", uid)
            put("schema_version", 1)
            put("revision", UUID.randomUUID().toString())
            put("updated_at", Instant.now().toString())
            putJsonObject("blobs") { put("userdata", CloudShape.encode(user.snapshot())) }
        }

        // Using on_conflict=user_id with merge-duplicates turns this POST into an upsert of the
        // user's single row.
        val res = Supabase.request(
            "/rest/v1/chadao_sync_documents?on_conflict=user_id", method = "POST", bearer = tok,
            body = body.toString(),
            headers = mapOf("Prefer" to "resolution=merge-duplicates,return=minimal")
        )
        if (res.first in 200..299) {
            // Only a 2xx push records lastSyncAt, so every failure leaves the previous value, and
            // 0 still means never synced.
            prefs.edit().putLong("lastSyncAt", System.currentTimeMillis()).apply()
            state = tr("同步好了")
        } else {
            state = if (res.first == 0) tr("网络连接失败，请稍后再试。")
                    else tr("同步失败（{0}）", res.first)
        }
        busy = false
      }
    }

    fun forget() { prefs.edit().remove("lastSyncAt").apply(); state = "" }
}
