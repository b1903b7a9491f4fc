/*
 * Holds one pre-study question with its kind label and textual basis.
 */
package app.elvarix.chadao

data class ShareQuestion(val kind: String, val basis: String, val text: String) // kind: 观察/解释/综合/应用
