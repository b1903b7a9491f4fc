package app.elvarix.chadao

/** Translate a UI label kept in its source language. Returns the EN string when
 *  Lang.code isn't "zh", else pass-through. */
fun tr(s: String): String =
    if (Lang.code != Lang.ZH) I18nTable.en[s] ?: s else s

/** Interpolating variant for strings carrying placeholders like `{0}`. In the
 *  translated string `{0}` is substituted with the first arg, `{1}` with the
 *  second, etc.; a null arg becomes an empty string. */
fun tr(s: String, vararg args: Any?): String {
    // Translate before substituting, so the lookup uses the untouched source key.
    var t = tr(s)
    // Unmatched placeholders stay literal: tr("{0} of {1}", 3) gives "3 of {1}" when untranslated.
    args.forEachIndexed { i, a -> t = t.replace("{$i}", a?.toString().orEmpty()) }
    return t
}

/** Short form of a Bible book name: in English the `short` table's value, or
 *  the full tr()'d name as fallback; otherwise the name unchanged. */
fun trShort(bookName: String): String =
    if (Lang.isEnglish) I18nTable.short[bookName] ?: tr(bookName) else bookName
