package app.elvarix.chadao

// Scripture lines with their references, each passed through tr().
object Verse {
    /**
     * Getters rather than stored vals, so tr() runs on every read and follows later language
     * changes.
     */
    val THEME get() = tr("于是从摩西和众先知起，凡经上所指着自己的话都给他们讲解明白了。")
    val THEME_REF get() = tr("路加福音 24:27")

    val SPARK get() = tr("在路上……给我们讲解圣经的时候，我们的心岂不是火热的吗？")
    val SPARK_REF get() = tr("路加福音 24:32")

    val PRAY get() = tr("求你开我的眼睛，使我看出你律法中的奇妙。")
    val PRAY_REF get() = tr("诗篇 119:18")

    val COME get() = tr("你们查考圣经……给我作见证的就是这经。然而，你们不肯到我这里来得生命。")
    val COME_REF get() = tr("约翰福音 5:39-40")
}
