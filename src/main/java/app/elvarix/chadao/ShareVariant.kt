package app.elvarix.chadao

/** QR target per sharing context. "" = the main link. */
enum class ShareVariant(val label: String, val suffix: String, val hint: String) {
    /**
     * Main's empty suffix selects the main link itself, with no extra path.
     */
    Main("讲义", "", "打开即看完整讲义，不暴露多余参数"),
    Live("现场", "/live", "聚会现场大字收答案版，方便手机带组"),
    Split("并排", "/split", "经文与讲义左右并排，适合电脑和平板备课"),
    App("App", "/app", "网页版 App 沉浸阅读，支持划重点与收藏"),
}
