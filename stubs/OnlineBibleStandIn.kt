// Stands in for the online-Bible proxy (versions.json's "proxy", default proxy.example): GET
// /v1/verses?v=&book=&ch=&from=&to= answers {verses, copyright} with verses from–to of that chapter, sliced
// from stubs/verses/<v>/<book>.json ({"copyright": …, "chapters": [[verse, …], …]}).
package app.elvarix.chadao.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

object OnlineBibleStandIn {
    fun handle(x: HttpExchange) {
        if (x.requestURI.path != "/v1/verses") return x.reply(404, "")
        val q = x.query()
        val f = File(StandIns.dir, "verses/${q["v"]}/${q["book"]}.json")
        if (!f.isFile || q["v"].orEmpty().contains("..")) return x.reply(404, """{"error":"unknown version or book"}""")
        val data = Json.parseToJsonElement(f.readText()).jsonObject
        val chapter = data["chapters"]!!.jsonArray.getOrNull((q["ch"]?.toIntOrNull() ?: 0) - 1)?.jsonArray
            ?: return x.reply(404, """{"error":"no such chapter"}""")
        val from = (q["from"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val to = (q["to"]?.toIntOrNull() ?: chapter.size).coerceAtMost(chapter.size)
        x.reply(200, buildJsonObject {
            put("verses", JsonArray(if (from <= to) chapter.subList(from - 1, to) else emptyList()))
            data["copyright"]?.let { put("copyright", it) }
        }.toString())
    }
}
