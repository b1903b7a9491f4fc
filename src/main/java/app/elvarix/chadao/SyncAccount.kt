/*
 * A suspend wrapper that passes account and user straight to sync.sync.
 */
package app.elvarix.chadao

suspend fun syncAccount(sync: Sync, account: Account, user: UserData) { sync.sync(account, user) }
