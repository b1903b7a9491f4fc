/*
 * Three ways reading can finish, stop, loop or next, each with a label.
 */
package app.elvarix.chadao

enum class ReadFinish(val label: String) { stop(tr("读完停")), loop(tr("重复本章")), next(tr("接下一章")) }
