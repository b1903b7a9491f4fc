/*
 * Requests a new code for the current address, with busy set during the call. The result replaces
 * any earlier error.
 */
package app.elvarix.chadao

import androidx.compose.runtime.MutableState

suspend fun resendCode(account: Account, busy: MutableState<Boolean>, mail: MutableState<String>, error: MutableState<String?>) {
    busy.value = true; error.value = account.sendCode(mail.value); busy.value = false
}
