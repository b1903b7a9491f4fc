// Stands in for the content-pack server (content-host.example, Content.DEFAULT_INDEX): /packs/index.json is
// built from the pack folders in stubs/packs/ (each folder one pack; its pack.json gives name, detail and
// version; every other file is a pack file, counted, summed and hashed), /packs/<id>.json.gz is that pack
// as gzipped JSON {id, name, version, hash, files: {path: text}}.
package app.elvarix.chadao.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object ContentPacksStandIn {
    private val packs get() = File(StandIns.dir, "packs").listFiles { f -> f.isDirectory }.orEmpty().sortedBy { it.name }

    private fun files(p: File) = p.walkTopDown().filter { it.isFile && it.name != "pack.json" }
        .associateBy { it.relativeTo(p).invariantSeparatorsPath }.toSortedMap()

    private fun meta(p: File) = Json.parseToJsonElement(File(p, "pack.json").readText()).jsonObject

    private fun hash(p: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        files(p).forEach { (rel, f) -> md.update(rel.toByteArray()); md.update(0); md.update(f.readBytes()) }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    fun handle(x: HttpExchange) {
        val path = x.requestURI.path
        val base = "https://${x.requestHeaders.getFirst("Host")}/packs"
        if (path == "/packs/index.json") return x.reply(200, buildJsonObject {
            put("version", 1)
            putJsonArray("packs") {
                packs.forEach { p ->
                    val m = meta(p); val fs = files(p)
                    add(buildJsonObject {
                        put("id", p.name); put("name", m["name"]!!); put("detail", m["detail"] ?: JsonPrimitive(""))
                        put("files", fs.size); put("bytes", fs.values.sumOf { it.length() })
                        put("version", m["version"]?.jsonPrimitive?.intOrNull ?: 1); put("hash", hash(p))
                        put("url", "$base/${p.name}.json.gz")
                    })
                }
            }
        }.toString())
        val p = packs.firstOrNull { path == "/packs/${it.name}.json.gz" } ?: return x.reply(404, "")
        val m = meta(p)
        val body = buildJsonObject {
            put("id", p.name); put("name", m["name"]!!); put("version", m["version"]?.jsonPrimitive?.intOrNull ?: 1)
            put("hash", hash(p)); put("files", JsonObject(files(p).mapValues { JsonPrimitive(it.value.readText()) }))
        }.toString()
        val gz = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(body.toByteArray()) } }.toByteArray()
        x.reply(200, gz, "application/gzip")
    }
}
