package app.elvarix.chadao

// Content type used when none is given: every item gets null.
object ParagraphBibleDefaultContentType : Function1<Any?, Any?> {
    /**
     * The item is ignored, so every item, null included, gets the same null type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
