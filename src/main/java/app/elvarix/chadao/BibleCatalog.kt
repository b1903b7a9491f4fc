/*
 * Reads versions.json once when the catalog is built and serves every getter from that parsed
 * result. The installed getter checks content again each time it is read.
 */
package app.elvarix.chadao

// 圣经目录。有哪些版本全是数据（versions.json）；读不到或解析失败就用空目录。
class BibleCatalog(private val content: Content) {
    /**
     * Any exception while reading or decoding is caught, and the catalog falls back to
     * VersionsFile(). A null read is turned into an empty string first.
     */
    private val file: VersionsFile = runCatching { json.decodeFromString(VersionsFile.serializer(), content.read("versions.json").orEmpty()) }.getOrDefault(VersionsFile())

    val all: List<BibleVersion> get() = file.versions
    // 远程代理地址；目录里为空就用默认地址。
    val proxy: String get() = file.proxy.ifEmpty { "https://proxy.example" }
    // 单次加载最大跨度；目录没给正数就用 40。
    val maxSpan: Int get() = file.maxSpan.takeIf { it > 0 } ?: 40

    /**
     * Returns the first version whose id matches, so later duplicates are never found. Returns
     * null if no id matches.
     */
    fun find(id: String) = all.firstOrNull { it.id == id }

    // 可用的版本：在线版和内置版照算；其余须能读到 <path>/JHN.json。
    val installed: List<BibleVersion> get() = all.filter { v ->
        when {
            v.online -> true
            v.isBundled -> true
            else -> v.path?.let { content.read("$it/JHN.json") } != null
        }
    }

    companion object {
        const val DEFAULT_PRIMARY = "cuvs"
        const val DEFAULT_PARALLEL = "web"
    }
}
