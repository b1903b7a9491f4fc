package app.elvarix.chadao

/**
 * method/index.json (MethodIndex) と method/<id>.json (MethodFile) を読む。
 * 読めない・解析できない場合は空リストを返す。
 */
internal object MethodLibrary {
    fun docs(content: Content): List<MethodDoc> = runCatching {
        // A missing file reads as an empty string; any read or decode failure gives an empty list.
        json.decodeFromString<MethodIndex>(content.read("method/index.json").orEmpty()).docs
    }.getOrElse { emptyList() }

    fun blocks(content: Content, id: String): List<MethodBlock> = runCatching {
        json.decodeFromString<MethodFile>(content.read("method/$id.json").orEmpty()).blocks
    }.getOrElse { emptyList() }
}
