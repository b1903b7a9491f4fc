// Stands in for every remote server the app names: one HTTPS server (127.0.0.1:443, plus plain HTTP on :80)
// inside this JVM, answering each host name by its Host header. The names reach it through the hosts file
// and trust store the build gives the JVM (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore).
package app.elvarix.chadao.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object StandIns {
    /** Data the stand-ins serve: the stubs/ folder. */
    val dir: File get() = File(System.getProperty("standins.dir") ?: "stubs")

    private val sites: Map<String, (HttpExchange) -> Unit> = mapOf(
        "your-project.supabase.example" to SupabaseStandIn::handle,
        "content-host.example" to ContentPacksStandIn::handle,
        "proxy.example" to OnlineBibleStandIn::handle,
        "updates.example" to UpdateFeedStandIn::handle,
        "media.sibling-catalog.example" to SiblingCatalogStandIn::handle,
        "media.fhl.net" to RecordingsStandIn::handle,
    ) + listOfNotNull(proxyHost()).associateWith { OnlineBibleStandIn::handle }

    /** The online version's proxy as versions.json names it, when the file is there. */
    private fun proxyHost(): String? = runCatching {
        URI(Json.parseToJsonElement(File("src/main/assets/versions.json").readText()).jsonObject["proxy"]!!.jsonPrimitive.content).host
    }.getOrNull()

    /** Starts the stand-ins once per JVM (Robolectric loads this class again per sandbox, so the flag is a system property). */
    @Synchronized fun start() {
        if (System.getProperty("standins.started") != null) return
        val ks = KeyStore.getInstance("PKCS12")
        val pass = (System.getProperty("standins.keystorePassword") ?: "changeit").toCharArray()
        FileInputStream(System.getProperty("standins.keystore") ?: "target/server.p12").use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val tls = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider()).apply { init(kmf.keyManagers, null, null) }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50).apply {
            httpsConfigurator = HttpsConfigurator(tls); createContext("/", ::dispatch); executor = pool; start()
        }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 50).apply {
            createContext("/", ::dispatch); executor = pool; start()
        }
        System.getProperties()["standins.servers"] = listOf(https, http)
        System.setProperty("standins.started", "yes")
    }

    /** Stops them again, so tests that run later in this JVM meet no servers. */
    @Synchronized fun stop() {
        (System.getProperties().remove("standins.servers") as? List<*>)?.forEach { (it as? HttpServer)?.stop(0) }
        System.clearProperty("standins.started")
    }

    private fun dispatch(x: HttpExchange) {
        try {
            val host = x.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            val site = sites[host]
            if (site == null) x.reply(404, "no stand-in for $host") else site(x)
        } catch (e: Throwable) {
            runCatching { x.reply(500, e.toString()) }
        } finally { x.close() }
    }

    @JvmStatic fun main(args: Array<String>) {
        start()
        println("stand-ins running on 127.0.0.1:443/:80 for ${sites.keys}")
        Thread.currentThread().join()
    }
}

fun HttpExchange.reply(code: Int, body: ByteArray, type: String = "application/json") {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.use { it.write(body) }
}

fun HttpExchange.reply(code: Int, text: String, type: String = "application/json") = reply(code, text.toByteArray(), type)

fun HttpExchange.query(): Map<String, String> = requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

fun HttpExchange.bodyText(): String = requestBody.bufferedReader().use { it.readText() }

/** Serves a file under stubs/, or 404. */
fun HttpExchange.replyFile(f: File, type: String) = if (f.isFile) reply(200, f.readBytes(), type) else reply(404, "")
