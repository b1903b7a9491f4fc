package app.elvarix.chadao

import android.widget.Toast
import kotlinx.coroutines.CancellationException

/** Exchange a chadao:// deep link on launch. */
internal suspend fun handleDeepLink(
    activity: MainActivity, account: Account,
) {
    // Nothing to exchange when launched without a data URI.
    val data = activity.intent?.data ?: return
    // Only chadao links are exchanged; any other scheme is left alone.
    if (data.scheme != "chadao") return
    // A failed exchange is shown to the user; cancellation is passed on.
    val failure = try {
        account.exchange(data)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        tr("登录失败")
    }
    failure?.let { Toast.makeText(activity, it, Toast.LENGTH_SHORT).show() }
}
