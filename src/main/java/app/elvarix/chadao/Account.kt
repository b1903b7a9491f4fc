package app.elvarix.chadao

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * 会员账号：邮箱验证码登录和 Google 登录走 Supabase。会话自己存（SharedPreferences）。
 */
class Account(private val ctx: Context) {
    private val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val KEY = "chadao.member-session.v1"

    var userId by mutableStateOf<String?>(null); private set
    var email by mutableStateOf<String?>(null); private set
    var name by mutableStateOf<String?>(null); private set
    private var token: String? = null
    private var refreshToken: String? = null

    /**
     * Signed-in state depends only on userId, not on whether a token is held.
     */
    val signedIn: Boolean get() = userId != null

    init { load() }

    private fun load() {
        // With no saved session, every field stays null.
        val raw = prefs.getString(KEY, null) ?: return
        try {
            val o = Json.parseToJsonElement(raw).jsonObject
            token = o["sessionToken"]?.jsonPrimitive?.contentOrNull
            refreshToken = o["refreshToken"]?.jsonPrimitive?.contentOrNull
            val u = o["user"]?.jsonObject
            userId = u?.get("id")?.jsonPrimitive?.contentOrNull
            email = u?.get("email")?.jsonPrimitive?.contentOrNull
            name = u?.get("name")?.jsonPrimitive?.contentOrNull
        } catch (e: Throwable) {
            // 存的会话读不出来就忽略
        }
    }

    internal fun persist(access: String?, refresh: String?, id: String?, mail: String?) {
        token = access; refreshToken = refresh; userId = id; email = mail
        name = mail?.substringBefore('@')
        // The session is stored only when both an access token and a user id are present.
        // Otherwise the saved key is removed, so a response missing either one leaves the user
        // signed out.
        if (access != null && id != null) {
            val json = buildJsonObject {
                put("sessionToken", access)
                if (refresh != null) put("refreshToken", refresh)
                put("expiresAt", "")
                putJsonObject("user") {
                    put("id", id); put("email", mail ?: ""); put("name", name ?: "")
                }
            }
            prefs.edit().putString(KEY, json.toString()).apply()
        } else prefs.edit().remove(KEY).apply()
    }

    // ── 邮箱码 ──
    /** 发验证码。成功返回 null，失败返回一句人话。 */
    suspend fun sendCode(mail: String): String? = withContext(Dispatchers.IO) {
        val body = buildJsonObject { put("email", mail.trim()); put("create_user", true) }.toString()
        val (code, text) = Supa.request("/auth/v1/otp", "POST", body = body)
        when {
            // Status 0 is treated as a network failure, separate from HTTP errors.
            code in 200..299 -> null
            code == 0 -> tr("网络连接失败，请稍后再试。")
            text.contains("rate limit", true) || text.contains("too many", true) -> tr("发得太频繁了，等一分钟再试。")
            else -> tr("发送失败（{0}）", code)
        }
    }

    /** 验证码登录。成功返回 null，失败返回一句人话。 */
    suspend fun signInWithCode(mail: String, code: String): String? = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("type", "email"); put("email", mail.trim()); put("token", code.trim())
        }.toString()
        val (status, text) = Supa.request("/auth/v1/verify", "POST", body = body)
        when (status) {
            in 200..299 -> { applySession(text); null }
            0 -> tr("网络连接失败，请稍后再试。")
            else -> if (text.contains("expired", true) || text.contains("invalid", true))
                tr("验证码不对或已过期，重新发一个。") else tr("登录失败（{0}）", status)
        }
    }

    /** Google 回跳：token 在 query 或 fragment 里。返回失败原因（成功 null）。 */
    suspend fun exchange(uri: Uri): String? = withContext(Dispatchers.IO) {
        val access = uri.getQueryParameter("access_token")
            ?: uri.fragment?.split("&")?.firstOrNull { it.startsWith("access_token=") }?.substringAfter("=")
        if (access == null) return@withContext tr("登录失败")
        val (s, t) = Supa.request("/auth/v1/user", bearer = access)
        if (s != 200) return@withContext tr("登录失败（{0}）", s)
        val u = Json.parseToJsonElement(t).jsonObject
        // This flow has no refresh token, so null is stored for it.
        persist(access, null, u["id"]?.jsonPrimitive?.contentOrNull, u["email"]?.jsonPrimitive?.contentOrNull)
        null
    }

    private fun applySession(text: String) {
        val o = Json.parseToJsonElement(text).jsonObject
        val u = o["user"]?.jsonObject
        persist(
            access = o["access_token"]?.jsonPrimitive?.contentOrNull,
            refresh = o["refresh_token"]?.jsonPrimitive?.contentOrNull,
            id = u?.get("id")?.jsonPrimitive?.contentOrNull,
            mail = u?.get("email")?.jsonPrimitive?.contentOrNull,
        )
    }

    fun signOut() {
        // The token is copied before persist clears it, so the background logout call still has a
        // bearer.
        val t = token
        // The server logout runs on a plain thread and its result is ignored. Local state is
        // cleared straight away either way.
        if (t != null) Thread { Supa.request("/auth/v1/logout", "POST", bearer = t) }.start()
        persist(null, null, null, null)
    }

    /** 注销账号：带当前 token 调 delete-account。成功返回 null，失败给人话。 */
    suspend fun deleteAccount(): String? = withContext(Dispatchers.IO) {
        val t = token ?: return@withContext tr("尚未登录")
        val (s, _) = Supa.request("/functions/v1/delete-account", "DELETE", bearer = t)
        when (s) {
            in 200..299 -> { persist(null, null, null, null); null }
            0 -> tr("网络连接失败，请稍后再试。")
            else -> tr("删除失败（{0}）", s)
        }
    }

    /** Google 授权 URL。 */
    fun googleUrl(): String {
        val cb = "chadao://auth/callback"
        return "https://your-project.supabase.example/auth/v1/authorize?provider=google&redirect_to=${Uri.encode(cb)}&prompt=select_account"
    }

    fun accessToken(): String? = token
}
