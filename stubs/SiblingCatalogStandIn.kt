// Stands in for the sibling-apps catalog host (media.sibling-catalog.example, SiblingAppsCatalog.REMOTE):
// /sibling-apps/apps.json and the icons beside it, from stubs/sibling-apps/.
package app.elvarix.chadao.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File

object SiblingCatalogStandIn {
    fun handle(x: HttpExchange) {
        val name = x.requestURI.path.removePrefix("/sibling-apps/")
        if (name.contains("/") || name.startsWith(".")) return x.reply(404, "")
        x.replyFile(File(StandIns.dir, "sibling-apps/$name"), if (name.endsWith(".png")) "image/png" else "application/json")
    }
}
