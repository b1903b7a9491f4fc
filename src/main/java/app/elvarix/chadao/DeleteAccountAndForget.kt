/*
 * Deletes the account and stores the returned message in error. It then calls sync.forget and
 * clears confirmDelete even when an error came back.
 */
package app.elvarix.chadao

import androidx.compose.runtime.MutableState

suspend fun deleteAccountAndForget(account: Account, sync: Sync, error: MutableState<String?>, confirmDelete: MutableState<Boolean>) {
    error.value = account.deleteAccount(); sync.forget(); confirmDelete.value = false
}
