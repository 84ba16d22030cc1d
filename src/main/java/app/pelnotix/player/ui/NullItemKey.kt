package app.pelnotix.player.ui

/**
 * Key selector that ignores its item and always yields null.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
