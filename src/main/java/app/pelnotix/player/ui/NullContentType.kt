package app.pelnotix.player.ui

/**
 * Content-type selector that ignores its item and always yields null.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
