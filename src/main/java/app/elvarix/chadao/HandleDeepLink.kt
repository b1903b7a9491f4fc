package app.elvarix.chadao

/** Exchange a chadao:// deep link on launch. */
internal suspend fun handleDeepLink(
    activity: MainActivity, account: Account,
) {
    // Nothing to exchange when launched without a data URI.
    val data = activity.intent?.data ?: return
    // Only chadao links are exchanged; any other scheme is left alone.
    if (data.scheme != "chadao") return
    try {
        account.exchange(data)
    } catch (e: Throwable) {
        // failures are ignored
    }
}
