/*
 * Holds the app's two download links and builds share text from four tr calls, with title and
 * description lines first and each link passed to a "{0}" line.
 */
package app.elvarix.chadao

/** 应用下载地址和分享文案。 */
object ShareApp {
    // Android 下载页 + iOS App Store。
    const val ANDROID_URL = "https://media.example/download.html"
    const val IOS_URL = "https://apps.apple.com/app/id0000000000"

    /** 分享文案，附两个下载地址。 */
    val text: String
        get() =
            tr("查到 · 小组查经") + "\n" +
                tr("段落连排读经、一章一课的问题与参考思路、小组排期轮值，一套做完。") + "\n\n" +
                tr("安卓：{0}", ANDROID_URL) + "\n" +
                tr("iPhone / iPad：{0}", IOS_URL)
}
