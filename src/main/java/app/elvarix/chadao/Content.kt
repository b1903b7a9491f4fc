/*
 * Manages downloadable content packs. refresh fetches the index into available. install downloads
 * a gzipped pack, writes each of its files under root, then records the pack in installed and
 * saves that map to packs.json. read and list look at installed files before falling back to
 * bundled APK assets. available, installed, busy and error are Compose state, so the UI redraws
 * when any of them changes. updateCount stays 0 until refresh has filled available.
 */
package app.elvarix.chadao

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Reading this with no provider above it in the composition throws, so a Content must be provided
 * near the root.
 */
val LocalContentLib = staticCompositionLocalOf<Content> { error("no content") }

/**
 * On-demand content packs.
 * A pack = gzipped JSON with files:{path: text}; files land under
 * filesDir/content/ and read() falls back to APK assets.
 */
class Content(private val ctx: android.content.Context) {

    var available by mutableStateOf<List<PackInfo>>(emptyList())
        private set
    /**
     * Maps pack id to the PackInfo saved at install time; needsUpdate compares its hash against
     * the matching entry in available.
     */
    var installed: Map<String, PackInfo> by mutableStateOf(emptyMap())
        private set
    /**
     * Id of the pack currently being installed or removed, null when idle.
     */
    var busy: String? by mutableStateOf(null)
        private set
    var error: String? by mutableStateOf(null)

    private val packMap = MapSerializer(String.serializer(), PackInfo.serializer())

    private val listFile get() = File(ctx.filesDir, "packs.json")

    /**
     * A missing or undecodable packs.json leaves installed empty rather than failing construction.
     */
    init {
        runCatching {
            if (listFile.exists()) installed = json.decodeFromString(packMap, listFile.readText())
        }
    }

    /**
     * Calls mkdirs on every access, so the directory exists before any file is written under it.
     */
    val root: File get() = File(ctx.filesDir, "content").apply { mkdirs() }

    private fun persist() = runCatching { listFile.writeText(json.encodeToString(packMap, installed)) }

    /** Resolve a pack-relative path under root; null if it would land outside. */
    internal fun inRoot(rel: String): File? {
        // Canonical paths resolve ".." and symlinks. With rel "../x", f becomes filesDir/x, which
        // fails the prefix test and gives null. Adding the separator also rejects the root itself
        // and siblings such as "content2".
        val base = root.canonicalFile
        val f = File(base, rel).canonicalFile
        return if (f.path.startsWith(base.path + File.separator)) f else null
    }

    /** Read a content file: installed pack first, else bundled asset. */
    fun read(rel: String): String? {
        val f = File(root, rel)
        // An installed file that exists but cannot be read returns null; the asset is not tried.
        if (f.exists()) return runCatching { f.readText() }.getOrNull()
        return runCatching { ctx.assets.open(rel).bufferedReader().use { it.readText() } }.getOrNull()
    }

    /** List content files under a dir: installed packs first, else bundled assets. */
    fun list(dir: String, ext: String = ".json"): List<String> {
        val installedFiles = File(root, dir).listFiles { f -> f.name.endsWith(ext) }?.map { "$dir/${it.name}" } ?: emptyList()
        // If any installed file matches, bundled assets in that dir are ignored entirely.
        if (installedFiles.isNotEmpty()) return installedFiles.sorted()
        return (ctx.assets.list(dir) ?: emptyArray()).filter { it.endsWith(ext) }.sorted().map { "$dir/$it" }
    }

    fun isInstalled(p: PackInfo) = installed.containsKey(p.id)
    fun needsUpdate(p: PackInfo): Boolean {
        val x = installed[p.id] ?: return false
        // An empty hash on either side means no update is reported.
        if (x.hash.isEmpty() || p.hash.isEmpty()) return false
        return x.hash != p.hash
    }
    val updateCount: Int get() = available.count { needsUpdate(it) }

    suspend fun refresh(index: String = DEFAULT_INDEX) {
        error = null
        val body = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            runCatching {
                val c = java.net.URL(index).openConnection() as java.net.HttpURLConnection
                c.connectTimeout = 10000; c.readTimeout = 20000
                c.inputStream.bufferedReader().use { it.readText() }
            }.getOrNull()
        } ?: run { error = tr("取不到内容清单：检查网络或地址"); return }
        runCatching { available = json.decodeFromString(PackIndex.serializer(), body).packs }
            .onFailure { error = tr("清单格式不对"); available = emptyList() }
    }

    suspend fun install(p: PackInfo): Boolean {
        busy = p.id; error = null
        val ok = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            runCatching {
                val c = java.net.URL(p.url).openConnection() as java.net.HttpURLConnection
                c.connectTimeout = 15000; c.readTimeout = 120000
                val text = java.util.zip.GZIPInputStream(c.inputStream)
                    .bufferedReader().use { it.readText() }
                val body = json.decodeFromString(PackBody.serializer(), text)
                for ((rel, content) in body.files) {
                    // Entries that would resolve outside root are skipped without error.
                    val f = inRoot(rel) ?: continue
                    f.parentFile?.mkdirs()
                    f.writeText(content)
                }
                true
            }.getOrDefault(false)
        }
        busy = null
        // On failure the pack is not added to installed.
        if (!ok) { error = tr("下载或解压失败"); return false }
        installed = installed + (p.id to p); persist()
        return true
    }

    suspend fun remove(p: PackInfo): Boolean {
        busy = p.id
        val filesDeleted = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            runCatching {
                val c = java.net.URL(p.url).openConnection() as java.net.HttpURLConnection
                c.connectTimeout = 15000; c.readTimeout = 120000
                val text = java.util.zip.GZIPInputStream(c.inputStream).bufferedReader().use { it.readText() }
                // The pack is downloaded again only to learn its file paths; only files are
                // deleted, and directories stay.
                json.decodeFromString(PackBody.serializer(), text).files.keys.forEach { inRoot(it)?.delete() }
                true
            }.getOrDefault(false)
        }
        busy = null
        // The entry is dropped and saved whether or not the download succeeded; the return value
        // reports only the file deletion.
        installed = installed - p.id; persist()
        return filesDeleted
    }

    companion object {
        const val DEFAULT_INDEX = "https://content-host.example/packs/index.json"
    }
}
