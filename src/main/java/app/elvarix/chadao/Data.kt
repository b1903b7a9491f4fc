/*
 * Holds the shared Json instance, id helpers that forward to UserData, and richText, which renders
 * <br> and <b> markup as an AnnotatedString.
 */
package app.elvarix.chadao

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import kotlinx.serialization.json.Json

/**
 * ignoreUnknownKeys drops fields that the model classes lack instead of failing the decode.
 */
val json = Json { ignoreUnknownKeys = true }

private fun now() = System.currentTimeMillis()
private fun favId(k: VerseKey) = UserData.favId(k)
private fun noteId(k: VerseKey) = UserData.noteId(k)
private fun hlId(k: VerseKey) = UserData.hlId(k)
private fun qId(k: QKey) = UserData.qId(k)

// <br> line breaks and <b>…</b> bold markup
fun richText(s: String): AnnotatedString = buildAnnotatedString {
    var rest = s.replace("<br>", "\n")
    while (true) {
        val i = rest.indexOf("<b>")
        if (i < 0) { append(rest); break }
        append(rest.substring(0, i))
        val after = rest.substring(i + 3)
        // An unclosed <b> bolds the rest of the text: "a<b>b" gives a plain "a" and a bold "b".
        val j = after.indexOf("</b>").let { if (it < 0) after.length else it }
        pushStyle(SpanStyle(fontWeight = FontWeight.SemiBold))
        append(after.substring(0, j)); pop()
        rest = if (j + 4 <= after.length) after.substring(j + 4) else ""
    }
}
