/*
 * Picks the columns to show: both makes showsZh and showsEn true together.
 */
package app.elvarix.chadao

enum class BibleMode(val label: String) {
    zh(tr("只看主版本")), both(tr("两栏对照")), en(tr("只看对照版本"));

    val showsZh get() = this != en   // 中文栏可见（单中 / 对照）
    val showsEn get() = this != zh   // 对照可见（对照 / 单英）
}
