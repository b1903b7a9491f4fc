/*
 * Checks a JSON version feed against the installed version code, offers any newer release through
 * Compose state, downloads its apk into the app's external files directory and opens it with the
 * system package installer. A check flows from startCheck through check, which sets found; the UI
 * then calls startDownload, which runs downloadAndInstall and then install, while skip and dismiss
 * clear the offer. The observable fields found, progress, message and checking are shared with the
 * UI, and SharedPreferences keeps the last check time and the skipped version code across runs.
 */
package app.elvarix.chadao

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Self-update: reads the version feed, downloads the apk and hands it to the
 * system installer.
 */
class Updater(private val ctx: Context, private val prefs: SharedPreferences) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and the Main dispatcher
     * keeps the state writes in check and downloadAndInstall on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** the update on offer, null = nothing to show */
    var found by mutableStateOf<Release?>(null)
        private set

    /** -1 idle, 0..100 downloading */
    var progress by mutableIntStateOf(-1)
        private set

    /** one-line feedback for the settings page, null = nothing to say */
    var message by mutableStateOf<String?>(null)

    var checking by mutableStateOf(false)
        private set

    fun startCheck(manual: Boolean) {
        scope.launch { check(manual) }
    }

    fun startDownload(r: Release) {
        scope.launch { downloadAndInstall(r) }
    }

    /** Automatic checks run at most once per interval and don't offer a
     *  release the user skipped; manual checks always run and report back. */
    suspend fun check(manual: Boolean) {
        // This guard stops overlapping checks; checking is set before the first suspension, so a
        // second call returns here.
        if (checking) return
        val now = System.currentTimeMillis()
        // INTERVAL is one hour, so an automatic check 30 minutes after the last one returns
        // without fetching.
        if (!manual && now - prefs.getLong(LAST_CHECK, 0) < INTERVAL) return
        checking = true
        message = null
        // If installedCode is 42, this deletes chadao-41.apk and chadao-42.apk but keeps
        // chadao-43.apk.
        sweep()
        try {
            val got = withContext(Dispatchers.IO) {
                runCatching {
                    // A network, HTTP or parse failure is caught by runCatching and turns into a
                    // null result.
                    val body = get(FEED)
                    json.decodeFromString(Release.serializer(), body)
                }.getOrNull()
            }
            // The time is stored even when the fetch failed, so a failed automatic check also
            // waits the full interval.
            prefs.edit().putLong(LAST_CHECK, now).apply()
            when {
                got == null -> if (manual) message = tr("查不到更新，检查一下网络")
                got.versionCode <= installedCode -> if (manual) message = tr("已经是最新版（{0}）", got.version)
                // A skipped version is hidden only on automatic checks; a manual check still
                // offers it.
                !manual && prefs.getInt(SKIPPED, 0) == got.versionCode -> Unit
                else -> found = got
            }
        } finally {
            checking = false
        }
    }

    val installedCode: Long
        get() {
            @Suppress("DEPRECATION")
            fun packageInfo() = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // If the lookup fails this returns 0, so any release with a positive versionCode
            // counts as newer.
            return runCatching { packageInfo().longVersionCode }.getOrDefault(0)
        }

    /** Deletes downloaded apks of ours that aren't newer than the installed version. */
    private fun sweep() {
        val files = ctx.getExternalFilesDir(null)?.listFiles { f ->
            f.name.startsWith("chadao-") && f.name.endsWith(".apk")
        } ?: return
        files.forEach { f ->
            val code = f.name.removePrefix("chadao-").removeSuffix(".apk").toLongOrNull()
            // Names whose middle part is not a number give null and are left alone.
            if (code != null && code <= installedCode) f.delete()
        }
    }

    /** Don't offer this release again on automatic checks. */
    fun skip() {
        // The skipped code is recorded before the offer is cleared, because the next line drops
        // the reference it reads.
        found?.let { prefs.edit().putInt(SKIPPED, it.versionCode).apply() }
        found = null
    }

    fun dismiss() {
        found = null
        progress = -1
    }

    suspend fun downloadAndInstall(release: Release) {
        progress = 0
        message = null
        val file = File(ctx.getExternalFilesDir(null), "chadao-${release.versionCode}.apk")
        val ok = withContext(Dispatchers.IO) {
            runCatching {
                val conn = URL(release.apkUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 15_000
                conn.readTimeout = 60_000
                conn.inputStream.use { src ->
                    val total = conn.contentLengthLong
                    file.outputStream().use { dst ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val n = src.read(buf)
                            if (n < 0) break
                            dst.write(buf, 0, n)
                            done += n
                            // With 3 MB read of a 12 MB body, progress is 25; when the server
                            // sends no length, total is -1 and progress stays 0.
                            if (total > 0) progress = (done * 100 / total).toInt()
                        }
                    }
                }
            }.isSuccess
        }
        // Progress goes back to -1 on both outcomes so the UI leaves the downloading state.
        progress = -1
        if (!ok) {
            file.delete()
            // A failure removes the partial file and points the user to release.downloadUrl, or to
            // a generic label when that is empty.
            message = tr("下载失败，可以到 {0} 手动装", release.downloadUrl.ifEmpty { tr("下载页") })
            return
        }
        install(file)
    }

    fun install(file: File) {
        // Without permission to install packages, this opens the settings screen for the app and
        // stops; the user has to trigger install again afterwards.
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            // the user has to allow installs from this app first
            message = tr("请先允许「查到」安装应用，然后回来再点一次")
            runCatching {
                ctx.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${ctx.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            return
        }
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI from the
        // FileProvider.
        val opened = runCatching {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
        if (opened.isFailure) message = tr("打不开安装器，可以到下载页手动装")
    }

    private fun get(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 15_000
        // The whole body is read into one string.
        return c.inputStream.bufferedReader().use { it.readText() }
    }

    companion object {
        const val FEED = "https://updates.example/version.json"
        /**
         * 60 × 60 × 1000 = 3,600,000 ms, one hour.
         */
        private const val INTERVAL = 60 * 60 * 1000L
        private const val LAST_CHECK = "updateLastCheck"
        private const val SKIPPED = "updateSkipped"
    }
}
