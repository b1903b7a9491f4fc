// Stands in for the self-update server (updates.example, Updater.FEED): /version.json is
// stubs/update/version.json (or the file named by -Dstandins.updateFeed), other paths are files in
// stubs/update/ such as the apk the feed's apkUrl names.
package app.elvarix.chadao.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File

object UpdateFeedStandIn {
    fun handle(x: HttpExchange) {
        val name = x.requestURI.path.removePrefix("/")
        if (name == "version.json") {
            val feed = System.getProperty("standins.updateFeed")?.let(::File) ?: File(StandIns.dir, "update/version.json")
            return x.replyFile(feed, "application/json")
        }
        if (name.contains("/") || name.startsWith(".")) return x.reply(404, "")
        x.replyFile(File(StandIns.dir, "update/$name"), "application/vnd.android.package-archive")
    }
}
