/*
 * Groups verse numbers under a paragraph kind; unrecognized kinds get zero indent.
 */
package app.elvarix.chadao

data class Para(val id: Int, val verses: List<Int>, val kind: String) {
    val indent: Int get() = when (kind) { "q" -> 16; "q1" -> 16; "q2" -> 28; "q3" -> 40; else -> 0 }
}
