package app.elvarix.chadao

/** 一个引用的目标：书籍、章号、经节序号列表 */
data class CiteRef(val book: BookInfo, val chapter: Int, val verses: List<Int>)
