package app.elvarix.chadao

/**
 * Reads method/index.json (MethodIndex) and method/<id>.json (MethodFile).
 * Returns an empty list when they can't be read or parsed.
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
