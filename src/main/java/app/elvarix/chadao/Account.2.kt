package app.elvarix.chadao

import android.content.Intent
import android.net.Uri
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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

@Composable
fun AccountScreen() {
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
    // Shared by both branches. It is shown below the cards and is cleared only when a new code is
    // requested.
    var message by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        Bar(tr("账号"))
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 100.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (account.signedIn) {
                // 已登录
                Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(account.name ?: tr("已登录"), color = Palette.ink(), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = song)
                    Text(account.email ?: "", color = Palette.ink2(), fontSize = 14.sp, fontFamily = song)
                }
                // 同步状态
                Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(tr("云端同步"), color = Palette.ink(), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = ming)
                        Spacer(Modifier.weight(1f))
                        // Disabled while sync.busy, so a second sync cannot be launched from here
                        // while one is running.
                        Button(
                            onClick = { scope.launch { syncNow(sync, account, data) } },
                            enabled = !sync.busy,
                            colors = ButtonDefaults.buttonColors(containerColor = Palette.clay())
                        ) { Text(if (sync.busy) tr("同步中…") else tr("立即同步"), color = Palette.onClay()) }
                    }
                    Text(
                        sync.state.ifEmpty {
                            // A non-empty sync.state wins over the timestamp. lastSync is read as
                            // epoch milliseconds, and 0 or less means never synced. For example,
                            // English gives "Mar 5, 14:07" and Chinese gives "3月5日 14:07".
                            if (sync.lastSync > 0L) tr("上次同步：") +
                                SimpleDateFormat(if (Lang.isEnglish()) "MMM d, HH:mm" else "M月d日 HH:mm", if (Lang.isEnglish()) Locale.US else Locale.CHINA).format(Date(sync.lastSync))
                            else tr("还没同步过")
                        },
                        color = Palette.ink2(), fontSize = 14.sp, fontFamily = song
                    )
                    // Same-record conflicts resolve to the later edit, as this text tells the
                    // user.
                    Text(tr("收藏、笔记、重点、查经日程、小组名单都在同步范围内。同一条记录以改得晚的那份为准。"), color = Palette.ink2(), fontSize = 12.sp, fontFamily = song)
                }
                // 退出
                Row(
                    Modifier.card(13.dp).clickable { account.signOut(); sync.forget() },
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)
                ) {
                    Icon(Icons.Filled.Logout, contentDescription = null, tint = Palette.ink())
                    Text(tr("退出登录"), color = Palette.ink(), fontSize = 16.sp, fontFamily = song)
                }
                TextButton(onClick = { confirmDelete = true }) {
                    Text(tr("删除账号及全部云端数据"), color = Palette.clayD(), fontWeight = FontWeight.SemiBold)
                }
            } else {
                Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(tr("登录"), color = Palette.ink(), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = ming)
                    Text(
                        tr("不登录也能用全部功能。登录之后，收藏、笔记、重点、查经日程、小组名单会同步到云端，换设备接着用。"),
                        color = Palette.ink2(), fontSize = 14.sp, fontFamily = song
                    )
                }
                // Google 登录：按钮暂时禁用
                Button(
                    onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(account.googleUrl()))) },
                    enabled = false,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Palette.card())
                ) { Text(tr("Google 登录（即将开放）"), color = Palette.ink3(), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = song) }
                // 邮箱验证码
                Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        if (codeSent) tr("验证码发到 {0} 了", emailInput) else tr("填邮箱，我们发一个 6 位验证码过去"),
                        color = Palette.ink2(), fontSize = 14.sp, fontFamily = song
                    )
                    // The email is locked once a code is sent, so verifyCode gets the same address
                    // the code went to. Use "换个邮箱" to unlock it.
                    OutlinedTextField(
                        value = emailInput, onValueChange = { emailInput = it },
                        label = { Text(tr("邮箱")) }, singleLine = true, enabled = !codeSent,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth()
                    )
                    if (codeSent) {
                        OutlinedTextField(
                            value = codeInput, onValueChange = { codeInput = it },
                            label = { Text(tr("验证码")) }, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    // One button serves both steps. Before a code is sent it needs an "@" in the
                    // email; after that it needs at least 6 characters of code (more is allowed).
                    // It is also disabled while a code request is in flight.
                    Button(
                        onClick = {
                            scope.launch {
                                // The first press asks for a code and the second press verifies
                                // it. The sending flag is set only around requestCode, not around
                                // verifyCode.
                                if (!codeSent) {
                                    sending = true; message = null
                                    val ok = account.requestCode(emailInput)
                                    sending = false
                                    // Show the account's own error when it has one, otherwise a
                                    // generic one. codeSent flips only on success, so the user can
                                    // retry with the same email.
                                    if (ok) codeSent = true else message = account.error ?: tr("发送失败，稍后再试")
                                } else {
                                    val signed = account.verifyCode(emailInput, codeInput)
                                    // Every change of account calls sync.forget(): sign-out,
                                    // deletion and here sign-in. Here it runs before syncNow, so
                                    // the first sync for the new account does not start from sync
                                    // state kept from before.
                                    if (signed) { sync.forget(); syncNow(sync, account, data) } else message = account.error ?: tr("验证码不对或已过期")
                                }
                            }
                        },
                        enabled = !sending && (if (codeSent) codeInput.length >= 6 else emailInput.contains("@")),
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Palette.clay())
                    ) { Text(if (codeSent) tr("登录") else tr("发送验证码"), color = Palette.onClay()) }
                    if (codeSent) Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        // Changing the email drops the typed code as well, because it belonged to
                        // the old address.
                        TextButton(onClick = { codeSent = false; codeInput = "" }) { Text(tr("换个邮箱"), color = Palette.clayD(), fontSize = 13.sp, fontFamily = song) }
                        // Resend ignores the result of requestCode. codeSent stays true and
                        // message is left unchanged.
                        TextButton(onClick = { scope.launch { sending = true; account.requestCode(emailInput); sending = false } }) { Text(tr("重新发送"), color = Palette.clayD(), fontSize = 13.sp, fontFamily = song) }
                    }
                }
                // 不登录，返回上一页
                TextButton(onClick = { nav.pop() }, modifier = Modifier.fillMaxWidth()) {
                    Text(tr("不登录，只看看这一页"), color = Palette.clayD(), fontWeight = FontWeight.SemiBold)
                }
            }
            message?.let { Text(it, color = Palette.clayD(), fontSize = 14.sp, fontFamily = song) }
        }
    }

    // Drawn outside the Column, so the dialog overlays the whole screen rather than scrolling with
    // it.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(tr("删除账号？"), color = Palette.ink(), fontWeight = FontWeight.SemiBold, fontFamily = ming) },
            text = { Text(tr("会删除云端的全部数据（收藏、笔记、重点、查经日程、小组名单和设置），且无法恢复。已下载的经文在本机保留。"), color = Palette.ink2(), fontSize = 14.sp, fontFamily = song) },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        val err = account.deleteAccount()
                        // deleteAccount returns null on success, otherwise an error text. Sync
                        // state is dropped only on success. On failure the error goes to the
                        // shared message line. The dialog closes either way.
                        if (err == null) sync.forget() else message = err
                        confirmDelete = false
                    }
                }) { Text(tr("删除"), color = Palette.clayD(), fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(tr("取消"), color = Palette.ink2()) } },
            containerColor = Palette.card()
        )
    }
}
