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
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 会员账号：邮箱验证码登录和 Google 登录走 Supabase。会话自己存（SharedPreferences）。
 */
class Account(private val ctx: Context) {
    /**
     * The session lives as one JSON string in the private "settings" preferences. It is read once
     * by load at construction and rewritten or removed by persist on each sign-in, sign-out and
     * deletion.
     */
    private val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Both load and persist use this key, so the JSON field names they read and write
     * ("sessionToken", "refreshToken", "user" with id, email and name) must stay in step.
     */
    private val KEY = "chadao.member-session.v1"

    /**
     * These are Compose state with private setters, so only this class changes them and any screen
     * reading them recomposes after persist runs.
     */
    var userId by mutableStateOf<String?>(null); private set
    var email by mutableStateOf<String?>(null); private set
    var name by mutableStateOf<String?>(null); private set
    /**
     * The token is held in memory here and in the stored JSON. It serves as the bearer for logout
     * and delete-account and is handed out by accessToken().
     */
    private var token: String? = null
    private var refreshToken: String? = null

    /**
     * Only userId decides this. A stored session that has a token but no user id loads as signed
     * out.
     */
    val signedIn: Boolean get() = userId != null

    /**
     * Runs in the constructor, so signedIn already reflects any saved session before a caller can
     * read it.
     */
    init { load() }

    private fun load() {
        // With no stored session, every field stays null, which means signed out.
        val raw = prefs.getString(KEY, null) ?: return
        try {
            // Missing keys just leave a field null. Malformed JSON, or a non-object "user", throws
            // into the catch, and fields assigned before the throw keep their values.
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

    /**
     * This is the only writer of session state. It sets the in-memory fields first and then saves
     * or clears storage. The name is not taken from the server: it is the part of mail before the
     * first '@', or the whole mail when there is no '@'.
     */
    internal fun persist(access: String?, refresh: String?, id: String?, mail: String?) {
        token = access; refreshToken = refresh; userId = id; email = mail
        name = mail?.substringBefore('@')
        // Storage is written only when both the access token and the id are present; any other mix
        // removes the saved session. The in-memory fields still take the given values, so a token
        // with a null id leaves token set but signedIn false.
        if (access != null && id != null) {
            val session = buildJsonObject {
                put("sessionToken", access)
                if (refresh != null) put("refreshToken", refresh)
                put("expiresAt", "")
                putJsonObject("user") {
                    // A null email or name is stored as an empty string, so load later reads it
                    // back as empty text, not null.
                    put("id", id); put("email", mail ?: ""); put("name", name ?: "")
                }
            }
            // apply() writes in the background. The in-memory fields are already current, so
            // callers do not wait for the disk write.
            prefs.edit().putString(KEY, session.toString()).apply()
        } else prefs.edit().remove(KEY).apply()
    }

    // ── 邮箱码 ──
    /** 发验证码。成功返回 null，失败返回一句人话。 */
    suspend fun sendCode(mail: String): String? = withContext(Dispatchers.IO) {
        // The email is trimmed here and again in signInWithCode, so stray spaces still address the
        // same mailbox. create_user lets an address with no account sign up through the same code
        // flow.
        val body = buildJsonObject { put("email", mail.trim()); put("create_user", true) }.toString()
        // The branches are checked in order: any 2xx is success, status 0 is treated as no network
        // response, then the body is matched case-insensitively for rate-limit wording, and
        // otherwise the status is reported.
        val (code, text) = Supabase.request("/auth/v1/otp", "POST", body = body)
        when {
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
        // On a 2xx reply the body is parsed by applySession and persisted before null is returned,
        // so the caller sees signedIn already true.
        val (status, text) = Supabase.request("/auth/v1/verify", "POST", body = body)
        when (status) {
            in 200..299 -> { applySession(text); null }
            0 -> tr("网络连接失败，请稍后再试。")
            else -> if (text.contains("expired", true) || text.contains("invalid", true))
                tr("验证码不对或已过期，重新发一个。") else tr("登录失败（{0}）", status)
        }
    }

    /** Google 回跳：token 在 query 或 fragment 里。返回失败原因（成功 null）。 */
    suspend fun exchange(uri: Uri): String? = withContext(Dispatchers.IO) {
        // A query parameter wins. Otherwise the fragment is split on '&' and the first
        // "access_token=" pair is taken, keeping everything after its first '=' with no
        // URL-decoding; for example "access_token=abc&expires_in=3600" yields "abc".
        val access = uri.getQueryParameter("access_token")
            ?: uri.fragment?.split("&")?.firstOrNull { it.startsWith("access_token=") }?.substringAfter("=")
        if (access == null) return@withContext tr("登录失败")
        // The token is checked by fetching its user, and only exactly 200 counts here, unlike the
        // 2xx ranges elsewhere. No refresh token is read from the callback, so persist receives
        // null for it.
        val (s, t) = Supabase.request("/auth/v1/user", bearer = access)
        if (s != 200) return@withContext tr("登录失败（{0}）", s)
        val u = Json.parseToJsonElement(t).jsonObject
        // If the reply has no id, persist clears storage and signedIn stays false, yet this branch
        // still returns null.
        persist(access, null, u["id"]?.jsonPrimitive?.contentOrNull, u["email"]?.jsonPrimitive?.contentOrNull)
        null
    }

    /**
     * Expects the verify reply shape: access_token and refresh_token at the top level and the
     * account under "user".
     */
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

    /**
     * The token is captured before persist nulls it. Server logout then runs on a plain background
     * thread, with its result ignored. The local session is cleared at once, so signing out works
     * without a network.
     */
    fun signOut() {
        val t = token
        if (t != null) Thread { Supabase.request("/auth/v1/logout", "POST", bearer = t) }.start()
        persist(null, null, null, null)
    }

    /** 注销账号：带当前 token 调 delete-account。成功返回 null，失败给人话。 */
    suspend fun deleteAccount(): String? = withContext(Dispatchers.IO) {
        // Without an in-memory token, no request is sent.
        val t = token ?: return@withContext tr("尚未登录")
        // The local session is cleared only on a 2xx reply. Any failure leaves the user signed in,
        // so deletion can be retried.
        val (s, _) = Supabase.request("/functions/v1/delete-account", "DELETE", bearer = t)
        when (s) {
            in 200..299 -> { persist(null, null, null, null); null }
            0 -> tr("网络连接失败，请稍后再试。")
            else -> tr("删除失败（{0}）", s)
        }
    }

    /** Google 授权 URL。 */
    fun googleUrl(): String {
        // This callback URI is where the token comes back, in the query or fragment that exchange
        // parses. It is percent-encoded so it survives as a single redirect_to query value.
        val cb = "chadao://auth/callback"
        return "${Supabase.BASE}/auth/v1/authorize?provider=google&redirect_to=${Uri.encode(cb)}&prompt=select_account"
    }

    /**
     * Returns the current in-memory token, which is null when signed out; every persist call
     * replaces it.
     */
    fun accessToken(): String? = token
}

@Composable
fun AccountScreen() {
    // Dependencies come from composition locals rather than parameters, so the account and sync
    // objects are whatever an ancestor provides.
    val context = LocalContext.current
    val data = LocalUser.current
    val nav = LocalNav.current
    val account = LocalAccount.current
    val sync = LocalSync.current
    val scope = rememberCoroutineScope()

    // 登录状态
    var emailInput by remember { mutableStateOf(account.email ?: "") }
    var codeInput by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Drives the delete confirmation dialog, which is drawn after the main column.
    var confirmDelete by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        Bar(tr("账号"))
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 100.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // signedIn reads userId, which is Compose state, so this block swaps to the other view
            // as soon as persist changes it.
            if (account.signedIn) {
                // 已登录
                Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The name shown is the email's local part derived in persist, with a fixed
                    // label when it is null.
                    Text(account.name ?: tr("已登录"), color = Palette.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song)
                    Text(account.email ?: "", color = Palette.ink2, fontSize = 14.sp, fontFamily = Song)
                }
                // 同步状态
                Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(tr("云端同步"), color = Palette.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = Ming)
                        Spacer(Modifier.weight(1f))
                        // The button is disabled while sync.busy, so taps here cannot start a
                        // second sync on top of a running one.
                        Button(
                            onClick = { scope.launch { syncAccount(sync, account, data) } },
                            enabled = !sync.busy,
                            colors = ButtonDefaults.buttonColors(containerColor = Palette.clay)
                        ) { Text(if (sync.busy) tr("同步中…") else tr("立即同步"), color = Palette.onClay) }
                    }
                    Text(
                        sync.state.ifEmpty {
                            if (sync.getLastSync() > 0L) tr("上次同步：") +
                                SimpleDateFormat(if (Lang.isEnglish) "MMM d, HH:mm" else "M月d日 HH:mm", if (Lang.isEnglish) Locale.US else Locale.CHINA).format(Date(sync.getLastSync()))
                            else tr("还没同步过")
                        },
                        color = Palette.ink2, fontSize = 14.sp, fontFamily = Song
                    )
                    Text(tr("收藏、笔记、重点、查经日程、小组名单都在同步范围内。同一条记录以改得晚的那份为准。"), color = Palette.ink2, fontSize = 12.sp, fontFamily = Song)
                }
                // 退出
                Row(
                    Modifier.card(13).clickable { account.signOut(); sync.forget() },
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)
                ) {
                    Icon(Icons.Filled.Logout, contentDescription = null, tint = Palette.ink)
                    Text(tr("退出登录"), color = Palette.ink, fontSize = 16.sp, fontFamily = Song)
                }
                // This only opens the dialog; the deletion itself runs from the dialog's confirm
                // button.
                TextButton(onClick = { confirmDelete = true }) {
                    Text(tr("删除账号及全部云端数据"), color = Palette.clayD, fontWeight = FontWeight.SemiBold)
                }
            } else {
                Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(tr("登录"), color = Palette.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = Ming)
                    Text(
                        tr("不登录也能用全部功能。登录之后，收藏、笔记、重点、查经日程、小组名单会同步到云端，换设备接着用。"),
                        color = Palette.ink2, fontSize = 14.sp, fontFamily = Song
                    )
                }
                // Google 登录：按钮暂时禁用
                Button(
                    onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(account.googleUrl()))) },
                    enabled = false,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Palette.card)
                ) { Text(tr("Google 登录（即将开放）"), color = Palette.ink2, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Song) }
                // 邮箱验证码
                Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The prompt promises a 6-digit code, which matches the minimum length that
                    // enables the login button below.
                    Text(
                        if (codeSent) tr("验证码发到 {0} 了", emailInput) else tr("填邮箱，我们发一个 6 位验证码过去"),
                        color = Palette.ink2, fontSize = 14.sp, fontFamily = Song
                    )
                    // The email is locked once a code is sent, so signInWithCode gets the same address
                    // the code went to. Use "换个邮箱" to unlock it.
                    OutlinedTextField(
                        value = emailInput, onValueChange = { emailInput = it },
                        label = { Text(tr("邮箱")) }, singleLine = true, enabled = !codeSent,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth()
                    )
                    if (codeSent) {
                        // The code field appears only after sendCode has succeeded, because
                        // codeSent flips only then.
                        OutlinedTextField(
                            value = codeInput, onValueChange = { codeInput = it },
                            label = { Text(tr("验证码")) }, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    // The button needs !sending. With a code sent, it also needs at least 6
                    // characters of code, so "12345" keeps it disabled; before that, it needs an
                    // '@' in the email.
                    Button(
                        onClick = {
                            scope.launch {
                                // The first press asks for a code and the second press verifies
                                // it. The sending flag is set only around sendCode, not around
                                // signInWithCode.
                                if (!codeSent) {
                                    sending = true; message = null
                                    // sendCode switches to the IO dispatcher itself, so calling it
                                    // from this UI coroutine does not block the main thread.
                                    val err = account.sendCode(emailInput)
                                    sending = false
                                    // Show the error sendCode returns. codeSent flips only on success, so the user can
                                    // retry with the same email.
                                    if (err == null) codeSent = true else message = err
                                } else {
                                    // The code is passed raw; signInWithCode trims it and the
                                    // email before sending.
                                    val err = account.signInWithCode(emailInput, codeInput)
                                    // Every change of account calls sync.forget(): sign-out,
                                    // deletion and here sign-in. Here it runs before syncAccount, so
                                    // the first sync for the new account does not start from sync
                                    // state kept from before.
                                    if (err == null) { sync.forget(); syncAccount(sync, account, data) } else message = err
                                }
                            }
                        },
                        enabled = !sending && (if (codeSent) codeInput.length >= 6 else emailInput.contains("@")),
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Palette.clay)
                    ) { Text(if (codeSent) tr("登录") else tr("发送验证码"), color = Palette.onClay) }
                    // This row exists only while codeSent is true.
                    if (codeSent) Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        // Clearing codeSent re-enables the email field, hides the code field and
                        // drops the typed code.
                        TextButton(onClick = { codeSent = false; codeInput = "" }) { Text(tr("换个邮箱"), color = Palette.clayD, fontSize = 13.sp, fontFamily = Song) }
                        // Resend ignores the result of sendCode. codeSent stays true and
                        // message is left unchanged.
                        TextButton(onClick = { scope.launch { sending = true; account.sendCode(emailInput); sending = false } }) { Text(tr("重新发送"), color = Palette.clayD, fontSize = 13.sp, fontFamily = Song) }
                    }
                }
                // 不登录，返回上一页
                TextButton(onClick = { nav.pop() }, modifier = Modifier.fillMaxWidth()) {
                    // Pops back without touching the account.
                    Text(tr("不登录，只看看这一页"), color = Palette.clayD, fontWeight = FontWeight.SemiBold)
                }
            }
            // One error line is shared by send, sign-in and delete failures. It is cleared only
            // when a new code request starts.
            message?.let { Text(it, color = Palette.clayD, fontSize = 14.sp, fontFamily = Song) }
        }
    }

    // The dialog sits outside the scrolling column, so it overlays the whole screen.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(tr("删除账号？"), color = Palette.ink, fontWeight = FontWeight.SemiBold, fontFamily = Ming) },
            text = { Text(tr("会删除云端的全部数据（收藏、笔记、重点、查经日程、小组名单和设置），且无法恢复。已下载的经文在本机保留。"), color = Palette.ink2, fontSize = 14.sp, fontFamily = Song) },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // On success deleteAccount has already cleared the session, so the screen
                        // flips to the sign-in view and sync.forget drops the old account's sync
                        // state. On failure the reason goes to the shared message line.
                        val err = account.deleteAccount()
                        if (err == null) sync.forget() else message = err
                        // The dialog closes only after the request returns, whether it succeeded
                        // or failed, so it stays open while deletion is in flight.
                        confirmDelete = false
                    }
                }) { Text(tr("删除"), color = Palette.clayD, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(tr("取消"), color = Palette.ink2) } },
            containerColor = Palette.card
        )
    }
}
