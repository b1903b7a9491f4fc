/*
 * Runs a two-step sign-in. The first submit sends a code and sets sent; the next one signs in with
 * that code. On success the code is cleared, sent is reset and a sync follows. Busy covers the
 * whole call.
 */
package app.elvarix.chadao

import androidx.compose.runtime.MutableState

suspend fun submitCode(account: Account, sync: Sync, user: UserData, busy: MutableState<Boolean>, error: MutableState<String?>, sent: MutableState<Boolean>, mail: MutableState<String>, code: MutableState<String>) {
    busy.value = true; error.value = null
    if (sent.value) {
        error.value = account.signInWithCode(mail.value, code.value)
        if (error.value == null) { code.value = ""; sent.value = false; sync.sync(account, user) }
    } else {
        error.value = account.sendCode(mail.value)
        if (error.value == null) sent.value = true
    }
    busy.value = false
}
