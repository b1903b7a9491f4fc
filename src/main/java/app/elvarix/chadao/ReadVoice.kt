package app.elvarix.chadao

/** The reading voice: a human recording or the system voice. */
enum class ReadVoice(val label: String) {
    /**
     * tr runs once, at enum initialization; later reads reuse that label.
     */
    human(tr("真人朗读")),
    system(tr("系统语音")),
}
